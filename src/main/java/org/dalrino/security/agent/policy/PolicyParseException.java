/*
 * Parse failure whose message begins "source:line: ". As an IllegalArgumentException it is
 * unchecked, so it needs no throws clause.
 */
package org.dalrino.security.agent.policy;

public final class PolicyParseException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public PolicyParseException(String source, int line, String message) {
        super(source + ":" + line + ": " + message);
    }

    public PolicyParseException(String source, int line, String message, Throwable cause) {
        super(source + ":" + line + ": " + message, cause);
    }
}
