/*
 * Immutable record of one permission line from a parsed policy, holding the grant's expanded
 * codeBase (null when the grant has none), the permission type, and the expanded name and actions,
 * each null when the line omits it.
 */
package org.dalrino.security.agent.policy;

import java.util.Objects;

public final class PolicyEntry {
    private final String codeBase;
    private final String type;
    private final String name;
    private final String actions;
    /**
     * True for types that PolicyFile records but never turns into a granted Permission.
     */
    private final boolean skipped;

    PolicyEntry(String codeBase, String type, String name, String actions, boolean skipped) {
        this.codeBase = codeBase;
        this.type = Objects.requireNonNull(type);
        this.name = name;
        this.actions = actions;
        this.skipped = skipped;
    }

    public String codeBase() {
        return codeBase;
    }

    public String type() {
        return type;
    }

    public String name() {
        return name;
    }

    public String actions() {
        return actions;
    }

    public boolean skipped() {
        return skipped;
    }
}
