/*
 * Parses a policy text into grants and answers permission checks against them. parse reads the
 * whole source as UTF-8. A one-shot Parser then pulls tokens through a Tokenizer that looks one
 * token ahead, expands ${key} references, and builds one Grant per grant block and one PolicyEntry
 * per permission line. Each Grant pairs an optional codeBase CodeSource with a Permissions set,
 * and implies and permissionsFor consult every grant whose code base matches the domain. The
 * object is immutable once parse returns, and any syntax, property or permission error aborts
 * parsing with a PolicyParseException naming the source and line.
 */
package org.dalrino.security.agent.policy;

import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.SecurityPermission;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.Set;

import org.dalrino.security.agent.bootstrap.PermissionDecider;

public final class PolicyFile implements PermissionDecider {
    /**
     * Types in this set are accepted by the parser and recorded as skipped entries, but are never
     * built or granted, so their names and actions go unchecked. Any type outside both this set
     * and createPermission's list fails the parse.
     */
    private static final Set<String> SKIPPED_PERMISSION_TYPES = Set.of(
        "org.dalrino.SpecialPermission",
        "org.dalrino.script.ClassPermission",
        "org.dalrino.secure_sm.ThreadPermission",
        "org.dalrino.secure_sm.ThreadContextPermission",
        "org.bouncycastle.crypto.CryptoServicesPermission",
        "javax.security.auth.AuthPermission",
        "javax.security.auth.kerberos.ServicePermission",
        "com.sun.tools.attach.AttachPermission",
        "java.lang.reflect.ReflectPermission",
        "java.nio.file.LinkPermission",
        "java.lang.management.ManagementPermission",
        "java.util.logging.LoggingPermission",
        "jdk.net.NetworkPermission",
        "java.io.SerializablePermission",
        "javax.net.ssl.SSLPermission",
        "java.net.URLPermission"
    );

    /**
     * Grants are kept in file order; implies scans them in this order and stops at the first
     * match.
     */
    private final List<Grant> grants;
    private final List<PolicyEntry> entries;

    /**
     * Copying into unmodifiable lists keeps the instance immutable even though the Parser's own
     * lists are mutable.
     */
    private PolicyFile(List<Grant> grants, List<PolicyEntry> entries) {
        this.grants = Collections.unmodifiableList(new ArrayList<>(grants));
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
    }

    /**
     * Converts the path to a file URL so both overloads share one reader; error messages then name
     * that URL as the source.
     */
    public static PolicyFile parse(Path path, Map<String, String> properties) throws IOException {
        return parse(path.toUri().toURL(), properties);
    }

    /**
     * Reads the whole stream and closes it before parsing, so a parse error never leaves the
     * source open.
     */
    public static PolicyFile parse(URL source, Map<String, String> properties) throws IOException {
        byte[] bytes;
        try (InputStream in = source.openStream()) {
            bytes = in.readAllBytes();
        }
        // Copies the map so the caller's map is untouched. "/" defaults to the platform file
        // separator unless the caller already supplied it, which lets ${/} build
        // separator-independent paths.
        Map<String, String> effectiveProperties = new HashMap<>(properties);
        effectiveProperties.putIfAbsent("/", System.getProperty("file.separator"));
        Parser parser = new Parser(source.toExternalForm(), new String(bytes, StandardCharsets.UTF_8), effectiveProperties);
        return parser.parse();
    }

    public List<PolicyEntry> entries() {
        return entries;
    }

    /**
     * Returns the distinct skipped types in order of first appearance; a type listed twice appears
     * once.
     */
    public Set<String> skippedPermissionTypes() {
        Set<String> types = new LinkedHashSet<>();
        for (PolicyEntry entry : entries) {
            if (entry.skipped()) {
                types.add(entry.type());
            }
        }
        return Collections.unmodifiableSet(types);
    }

    /**
     * True if some single matching grant implies the permission. With no grants, or no matching
     * grant, the answer is false. Because each grant is checked on its own, a request that needs
     * permissions from two grants combined is not implied.
     */
    public boolean implies(ProtectionDomain domain, Permission permission) {
        for (Grant grant : grants) {
            if (grant.matches(domain) && grant.permissions.implies(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unions the permissions of every matching grant into a fresh collection, so adding to the
     * result never changes a grant.
     */
    public PermissionCollection permissionsFor(ProtectionDomain domain) {
        Permissions result = new Permissions();
        for (Grant grant : grants) {
            if (grant.matches(domain)) {
                Enumeration<Permission> permissions = grant.permissions.elements();
                while (permissions.hasMoreElements()) {
                    result.add(permissions.nextElement());
                }
            }
        }
        return result;
    }

    /**
     * Maps a type name to a JDK permission. FilePermission, SocketPermission and
     * PropertyPermission need both a name and actions. RuntimePermission, NetPermission and
     * SecurityPermission need a name and pass actions through, possibly null. AllPermission
     * ignores both. Unknown types return null, which the parser turns into an error. A constructor
     * rejection, such as an invalid action list, surfaces as IllegalArgumentException and is
     * likewise reported with the line.
     */
    private static Permission createPermission(String type, String name, String actions) {
        if ("java.io.FilePermission".equals(type)) {
            return new FilePermission(requireName(type, name), requireActions(type, actions));
        }
        if ("java.net.SocketPermission".equals(type)) {
            return new SocketPermission(requireName(type, name), requireActions(type, actions));
        }
        if ("java.lang.RuntimePermission".equals(type)) {
            return new RuntimePermission(requireName(type, name), actions);
        }
        if ("java.util.PropertyPermission".equals(type)) {
            return new PropertyPermission(requireName(type, name), requireActions(type, actions));
        }
        if ("java.net.NetPermission".equals(type)) {
            return new NetPermission(requireName(type, name), actions);
        }
        if ("java.security.AllPermission".equals(type)) {
            return new AllPermission();
        }
        if ("java.security.SecurityPermission".equals(type)) {
            return new SecurityPermission(requireName(type, name), actions);
        }
        return null;
    }

    private static String requireName(String type, String name) {
        if (name == null) {
            throw new IllegalArgumentException("permission [" + type + "] requires a name");
        }
        return name;
    }

    private static String requireActions(String type, String actions) {
        if (actions == null) {
            throw new IllegalArgumentException("permission [" + type + "] requires actions");
        }
        return actions;
    }

    /**
     * One grant block: its permissions apply to code whose CodeSource is implied by codeBase, or
     * to everything when codeBase is null.
     */
    private static final class Grant {
        private final CodeSource codeSource;
        private final Permissions permissions;

        private Grant(String codeBase, Permissions permissions) throws IOException {
            // Built without certificates, so only the URL takes part in matching. URI.create
            // rejects malformed text with IllegalArgumentException, and toURL throws for a
            // relative URI or an unknown scheme; the parser reports both as an invalid codeBase.
            this.codeSource = codeBase == null ? null : new CodeSource(URI.create(codeBase).toURL(), (Certificate[]) null);
            this.permissions = permissions;
        }

        /**
         * A grant without a codeBase matches any domain, even null. Otherwise the domain must
         * carry a code source that CodeSource.implies accepts under the JDK URL rules; for
         * example, a codeBase ending in "/-" matches any location below that directory.
         */
        private boolean matches(ProtectionDomain domain) {
            if (codeSource == null) {
                return true;
            }
            return domain != null && domain.getCodeSource() != null && codeSource.implies(domain.getCodeSource());
        }
    }

    /**
     * Single-use recursive-descent parser; grants and entries accumulate in its fields, so parse
     * must run only once per instance.
     */
    private static final class Parser {
        private final String source;
        private final Tokenizer tokenizer;
        private final Map<String, String> properties;
        private final List<Grant> grants = new ArrayList<>();
        private final List<PolicyEntry> entries = new ArrayList<>();

        private Parser(String source, String text, Map<String, String> properties) {
            this.source = source;
            this.tokenizer = new Tokenizer(source, text);
            this.properties = properties;
        }

        /**
         * Reads grant blocks until end of input; an empty or comment-only file yields a policy
         * with no grants.
         */
        private PolicyFile parse() {
            while (tokenizer.peek().kind != Kind.EOF) {
                parseGrant();
            }
            return new PolicyFile(grants, entries);
        }

        /**
         * Parses grant [codeBase "url"] { permission Type ["name" [, "actions"]]; ... }; and
         * records the result. A block may contain no permissions at all.
         */
        private void parseGrant() {
            Token grantToken = tokenizer.expectWord("grant");
            String codeBase = null;
            if (tokenizer.peekWord("codeBase")) {
                tokenizer.next();
                codeBase = expand(tokenizer.expect(Kind.STRING, "codeBase URL").text, grantToken.line);
            }
            // Any other clause before the brace is rejected here, with a clearer message than
            // expectSymbol would give.
            if (!tokenizer.peek().isSymbol('{')) {
                throw error(tokenizer.peek(), "only an optional codeBase grant clause is supported");
            }
            tokenizer.expectSymbol('{');

            Permissions permissions = new Permissions();
            while (!tokenizer.peek().isSymbol('}')) {
                Token permissionToken = tokenizer.expectWord("permission");
                String type = tokenizer.expect(Kind.WORD, "permission type").text;
                String name = null;
                String actions = null;
                // A permission may end right after its type, as in permission
                // java.security.AllPermission;, which leaves name and actions null. Actions are
                // read only after a name and a comma.
                if (!tokenizer.peek().isSymbol(';')) {
                    name = expand(tokenizer.expect(Kind.STRING, "permission name").text, permissionToken.line);
                    if (tokenizer.peek().isSymbol(',')) {
                        tokenizer.next();
                        actions = expand(tokenizer.expect(Kind.STRING, "permission actions").text, permissionToken.line);
                    }
                }
                tokenizer.expectSymbol(';');

                // Skipped types bypass createPermission entirely, so their arguments are never
                // validated.
                boolean skipped = SKIPPED_PERMISSION_TYPES.contains(type);
                if (!skipped) {
                    Permission permission;
                    try {
                        permission = createPermission(type, name, actions);
                    } catch (IllegalArgumentException e) {
                        throw new PolicyParseException(source, permissionToken.line, e.getMessage(), e);
                    }
                    if (permission == null) {
                        throw new PolicyParseException(source, permissionToken.line, "unsupported permission type [" + type + "]");
                    }
                    permissions.add(permission);
                }
                // Entries are appended for skipped types too, and before the grant is built. If
                // the codeBase then proves invalid the whole parse fails, so no partial entry list
                // escapes.
                entries.add(new PolicyEntry(codeBase, type, name, actions, skipped));
            }
            tokenizer.expectSymbol('}');
            // Each block must end in "};".
            tokenizer.expectSymbol(';');
            try {
                grants.add(new Grant(codeBase, permissions));
            } catch (IOException | IllegalArgumentException e) {
                throw new PolicyParseException(source, grantToken.line, "invalid codeBase [" + codeBase + "]", e);
            }
        }

        /**
         * Replaces each ${key} with the caller's property if the key is present there, and
         * otherwise with the system property; a key found in neither fails the parse. Text without
         * "${", including a lone "$", is copied unchanged, and inserted values are not scanned
         * again. For example, with user.home=/srv and "/" set to "/", "${user.home}${/}data"
         * becomes "/srv/data". Errors report the line of the grant or permission keyword, not the
         * line of the string.
         */
        private String expand(String value, int line) {
            StringBuilder result = new StringBuilder();
            int offset = 0;
            while (offset < value.length()) {
                int start = value.indexOf("${", offset);
                if (start < 0) {
                    result.append(value, offset, value.length());
                    break;
                }
                result.append(value, offset, start);
                // The first "}" after the opening "${" closes the key, so keys cannot nest.
                int end = value.indexOf('}', start + 2);
                if (end < 0) {
                    throw new PolicyParseException(source, line, "unterminated property in [" + value + "]");
                }
                String key = value.substring(start + 2, end);
                // Checking containsKey lets a caller-supplied key shadow a system property of the
                // same name.
                String replacement = properties.containsKey(key) ? properties.get(key) : System.getProperty(key);
                if (replacement == null) {
                    throw new PolicyParseException(source, line, "missing policy property [" + key + "]");
                }
                result.append(replacement);
                offset = end + 1;
            }
            return result.toString();
        }

        private PolicyParseException error(Token token, String message) {
            return new PolicyParseException(source, token.line, message);
        }
    }

    private enum Kind {
        WORD,
        STRING,
        SYMBOL,
        EOF
    }

    private static final class Token {
        private final Kind kind;
        private final String text;
        private final int line;

        private Token(Kind kind, String text, int line) {
            this.kind = kind;
            this.text = text;
            this.line = line;
        }

        /**
         * Symbol tokens always hold exactly one character. The kind check comes first, so the
         * empty text of an EOF token is never indexed.
         */
        private boolean isSymbol(char symbol) {
            return kind == Kind.SYMBOL && text.charAt(0) == symbol;
        }
    }

    /**
     * Hand-written lexer that yields words, quoted strings, the one-character symbols { } ; , and
     * EOF, counting lines from 1. It holds one buffered token so the parser can peek before
     * consuming.
     */
    private static final class Tokenizer {
        private final String source;
        private final String text;
        private int offset;
        private int line = 1;
        private Token buffered;

        private Tokenizer(String source, String text) {
            this.source = source;
            this.text = text;
        }

        /**
         * Reads lazily, and repeated peeks return the same token until next clears the buffer. At
         * end of input every read yields a new EOF token.
         */
        private Token peek() {
            if (buffered == null) {
                buffered = read();
            }
            return buffered;
        }

        private Token next() {
            Token token = peek();
            buffered = null;
            return token;
        }

        private boolean peekWord(String word) {
            Token token = peek();
            return token.kind == Kind.WORD && word.equals(token.text);
        }

        private Token expectWord(String word) {
            Token token = next();
            if (token.kind != Kind.WORD || !word.equals(token.text)) {
                throw error(token, "expected [" + word + "]");
            }
            return token;
        }

        private Token expect(Kind kind, String description) {
            Token token = next();
            if (token.kind != kind) {
                throw error(token, "expected " + description);
            }
            return token;
        }

        private void expectSymbol(char symbol) {
            Token token = next();
            if (!token.isSymbol(symbol)) {
                throw error(token, "expected [" + symbol + "]");
            }
        }

        /**
         * Whitespace and comments are skipped first, so a token's line is the line of its first
         * character.
         */
        private Token read() {
            skipWhitespaceAndComments();
            if (offset == text.length()) {
                return new Token(Kind.EOF, "", line);
            }
            int tokenLine = line;
            char current = text.charAt(offset);
            if (current == '{' || current == '}' || current == ';' || current == ',') {
                offset++;
                return new Token(Kind.SYMBOL, Character.toString(current), tokenLine);
            }
            if (current == '"') {
                return readString(tokenLine);
            }

            // A word is any run of characters up to whitespace, a symbol or a quote. Dotted type
            // names and keywords are therefore single words, and a "//" inside a word does not
            // start a comment.
            int start = offset;
            while (offset < text.length()) {
                current = text.charAt(offset);
                if (Character.isWhitespace(current) || current == '{' || current == '}'
                    || current == ';' || current == ',' || current == '"') {
                    break;
                }
                offset++;
            }
            if (start == offset) {
                throw error(new Token(Kind.SYMBOL, Character.toString(current), tokenLine), "unexpected character [" + current + "]");
            }
            return new Token(Kind.WORD, text.substring(start, offset), tokenLine);
        }

        /**
         * Entered at the opening quote. The escapes \n, \r and \t become control characters, and
         * any other escaped character is taken literally: \" gives a quote, and C:\\tmp yields
         * C:\tmp. Raw newlines are allowed and advance the line count. Running out of input,
         * including after a trailing backslash, fails with the line where the string began.
         */
        private Token readString(int tokenLine) {
            offset++;
            StringBuilder value = new StringBuilder();
            while (offset < text.length()) {
                char current = text.charAt(offset++);
                if (current == '"') {
                    return new Token(Kind.STRING, value.toString(), tokenLine);
                }
                if (current == '\n') {
                    line++;
                }
                if (current != '\\') {
                    value.append(current);
                    continue;
                }
                if (offset == text.length()) {
                    break;
                }
                char escaped = text.charAt(offset++);
                if (escaped == 'n') {
                    value.append('\n');
                } else if (escaped == 'r') {
                    value.append('\r');
                } else if (escaped == 't') {
                    value.append('\t');
                } else {
                    value.append(escaped);
                }
            }
            throw new PolicyParseException(source, tokenLine, "unterminated string");
        }

        private void skipWhitespaceAndComments() {
            boolean repeat;
            do {
                repeat = false;
                while (offset < text.length() && Character.isWhitespace(text.charAt(offset))) {
                    if (text.charAt(offset++) == '\n') {
                        line++;
                    }
                }
                if (offset + 1 < text.length() && text.charAt(offset) == '/' && text.charAt(offset + 1) == '/') {
                    offset += 2;
                    while (offset < text.length() && text.charAt(offset) != '\n') {
                        offset++;
                    }
                    repeat = true;
                } else if (offset + 1 < text.length() && text.charAt(offset) == '/' && text.charAt(offset + 1) == '*') {
                    int commentLine = line;
                    offset += 2;
                    while (offset + 1 < text.length() && (text.charAt(offset) != '*' || text.charAt(offset + 1) != '/')) {
                        if (text.charAt(offset++) == '\n') {
                            line++;
                        }
                    }
                    if (offset + 1 >= text.length()) {
                        throw new PolicyParseException(source, commentLine, "unterminated comment");
                    }
                    offset += 2;
                    repeat = true;
                }
            } while (repeat);
        }

        /**
         * Appends the offending token's text; for EOF that text is empty, giving "found []".
         */
        private PolicyParseException error(Token token, String message) {
            return new PolicyParseException(source, token.line, message + ", found [" + token.text + "]");
        }
    }
}
