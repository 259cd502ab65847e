/*
 * Loads an optional name map recording how release jars or launcher scripts were renamed under a
 * custom prefix, checks every entry against the files in the directory, and answers lookups in
 * both directions. read parses strict key=value lines, consumes the format, kind and prefix
 * headers, and validates each remaining logical=installed pair. The survivors go to the private
 * constructor, which builds the forward map and its inverse once, so lookups never touch the disk.
 */
package org.dalrino.common.io;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Strict parser for release dependency and launcher naming metadata.
 */
public final class DistributionNameMapping {

    /**
     * Mapping kind selecting the on-disk metadata file.
     */
    public enum Kind {
        JAR("jar"),
        BIN("bin");

        private final String value;

        Kind(String value) {
            this.value = value;
        }

        /**
         * For JAR this yields jar-name-map.properties; the same value string is what the kind
         * header inside the file must equal.
         */
        public String fileName() {
            return value + "-name-map.properties";
        }
    }

    /**
     * A letter first, then hyphen-separated segments of letters, digits and underscores, so empty
     * segments and leading or trailing hyphens are refused.
     */
    private static final Pattern PREFIX = Pattern.compile(
        "[A-Za-z][A-Za-z0-9_]*(?:-[A-Za-z0-9_]+)*"
    );
    /**
     * Rejects a prefix equal to a Windows reserved device name in any case, since such a file name
     * is unusable there.
     */
    private static final Pattern DEVICE = Pattern.compile(
        "CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]",
        Pattern.CASE_INSENSITIVE
    );

    private final Map<String, String> names;
    private final Map<String, String> logicalNames;

    private DistributionNameMapping(Map<String, String> names) {
        this.names = Collections.unmodifiableMap(new LinkedHashMap<>(names));
        var reverse = new LinkedHashMap<String, String>();
        // read rejects installed names that collide even case-insensitively, so each one maps back
        // to exactly one logical name.
        names.forEach((logical, actual) -> reverse.put(actual, logical));
        logicalNames = Collections.unmodifiableMap(reverse);
    }

    /**
     * Reads UTF-8 ``key=value`` metadata from one file.
     *
     * @param directory distribution bin or lib directory
     * @param kind file kind selecting the expected metadata file name
     * @return validated mapping, or an identity mapping when the file is absent
     * @throws IOException when an existing file is malformed or unreadable
     */
    public static DistributionNameMapping read(Path directory, Kind kind) throws IOException {
        var file = directory.resolve(kind.fileName());
        // Only a path that does not exist at all yields the identity mapping; a dangling symbolic
        // link counts as existing, and the read below then fails.
        if (Files.notExists(file, LinkOption.NOFOLLOW_LINKS)) {
            return new DistributionNameMapping(Map.of());
        }

        var fields = new LinkedHashMap<String, String>();
        var lines = new LinkedHashMap<String, Integer>();
        int lineNumber = 0;
        List<String> content;

        try {
            content = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new IOException(file + ": cannot read naming metadata", ex);
        }

        for (String raw : content) {
            lineNumber++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("!")) {
                continue;
            }

            int separator = line.indexOf('=');
            // A missing '=' or an empty key (separator at index 0) is rejected, and any backslash
            // or colon is refused, so properties escapes and the ':' separator never need
            // interpreting.
            if (separator <= 0 || line.indexOf('\\') >= 0 || line.indexOf(':') >= 0) {
                throw invalid(file, lineNumber, "expected an unescaped key=value");
            }

            String key = line.substring(0, separator).strip();
            String value = line.substring(separator + 1).strip();
            // putIfAbsent returns the earlier value for a repeated key, turning it into an error
            // instead of a silent overwrite.
            if (fields.putIfAbsent(key, value) != null) {
                throw invalid(file, lineNumber, "duplicate key [" + key + "]");
            }
            lines.put(key, lineNumber);
        }

        for (String required : new String[] { "format", "kind", "prefix" }) {
            if (!fields.containsKey(required)) {
                throw invalid(file, 1, "missing header [" + required + "]");
            }
        }
        // Removing the headers leaves only mapping entries in fields for the loop below.
        if (!"1".equals(fields.remove("format"))) {
            throw invalid(file, lines.get("format"), "unsupported mapping format");
        }
        if (!kind.value.equals(fields.remove("kind"))) {
            throw invalid(file, lines.get("kind"), "unexpected mapping kind");
        }

        String prefix = fields.remove("prefix");
        if (
            !PREFIX.matcher(prefix).matches()
                || DEVICE.matcher(prefix).matches()
        ) {
            throw invalid(file, lines.get("prefix"), "invalid prefix [" + prefix + "]");
        }

        var targets = new HashSet<String>();
        for (var entry : fields.entrySet()) {
            String logical = entry.getKey();
            String actual = entry.getValue();
            // For JAR only dalrino-*.jar names may be mapped; for BIN any dalrino-* name.
            boolean releaseName = logical.startsWith("dalrino-")
                && (kind == Kind.BIN || logical.endsWith(".jar"));

            // The main launcher scripts may be renamed as well.
            if (
                kind == Kind.BIN
                    && (logical.equals("dalrino") || logical.equals("dalrino.bat"))
            ) {
                releaseName = true;
            }

            // Replaces the first seven characters, the length of dalrino, with the prefix: with
            // prefix mysearch, dalrino-cli becomes mysearch-cli and dalrino.bat becomes
            // mysearch.bat.
            String expected = prefix + logical.substring(Math.min(7, logical.length()));
            // Lowercased targets make two installed names differing only in case a conflict.
            if (
                !releaseName
                    || !simpleName(logical)
                    || !simpleName(actual)
                    || !expected.equals(actual)
                    || !targets.add(actual.toLowerCase(Locale.ROOT))
            ) {
                throw invalid(file, lines.get(logical), "invalid or conflicting entry [" + logical + "=" + actual + "]");
            }
            if (!Files.isRegularFile(directory.resolve(actual))) {
                throw invalid(file, lines.get(logical), "missing target [" + actual + "]");
            }
            // When the name changed, the original must be gone, checked without following links,
            // so a stale pre-rename file cannot sit beside its replacement.
            if (
                !logical.equals(actual)
                    && Files.exists(
                        directory.resolve(logical),
                        LinkOption.NOFOLLOW_LINKS
                    )
            ) {
                throw invalid(
                    file,
                    lines.get(logical),
                    "both original and renamed files exist [" + logical + "]"
                );
            }
        }

        return new DistributionNameMapping(fields);
    }

    private static boolean simpleName(String name) {
        // Allows no path separator and no leading dot.
        return name.matches("[A-Za-z0-9][A-Za-z0-9._+\\-]*") && !name.equals("..");
    }

    private static IOException invalid(Path file, int line, String message) {
        return new IOException(file + ":" + line + ": " + message);
    }

    /**
     * Converts an installed name to the original implementation name.
     */
    public String logicalName(String actual) {
        // Unmapped names come back unchanged, so an identity mapping makes this a no-op.
        return logicalNames.getOrDefault(actual, actual);
    }

    /**
     * Converts an original implementation name to the installed name.
     */
    public String actualName(String logical) {
        return names.getOrDefault(logical, logical);
    }

    /**
     * Returns an unmodifiable snapshot of ``logical -> installed`` entries.
     */
    public Map<String, String> getNames() {
        return names;
    }
}
