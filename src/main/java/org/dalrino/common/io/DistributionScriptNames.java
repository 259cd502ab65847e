/*
 * Turns a logical launcher name into the name shown to users by consulting the bin directory's
 * name map, falling back to the logical name instead of letting any error escape.
 */
package org.dalrino.common.io;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Resolves the installed launcher names for display.
 */
public final class DistributionScriptNames {

    private DistributionScriptNames() {}

    /**
     * Returns the display name for a logical launcher name without throwing.
     *
     * @param home es.path.home or null when the caller has no home to consult
     * @param logical original (pre-rename) logical launcher name
     * @return the installed launcher name when available, otherwise the logical
     *     name with an explicitly marked fallback on every metadata fault
     */
    public static String display(Path home, String logical) {
        // Without a home there is no map to read, so the logical name is returned unmarked.
        if (home == null) {
            return logical;
        }
        try {
            // The map is reread from disk on every call; an absent file yields the logical name
            // unchanged.
            return DistributionNameMapping.read(
                home.resolve("bin"),
                DistributionNameMapping.Kind.BIN
            ).actualName(logical);
        } catch (IOException | RuntimeException ex) {
            return logical + " (command naming unavailable: " + ex.getMessage() + ")";
        }
    }

    /**
     * Resolves es.path.home and returns the display name. Never throws: any failure
     * yields the marked logical-name fallback.
     */
    public static String displayFromSystemHome(String logical) {
        try {
            String home = System.getProperty("es.path.home");
            // An empty property counts as unset; Path.of may throw InvalidPathException, a
            // RuntimeException caught below.
            return display(home == null || home.isEmpty() ? null : Path.of(home), logical);
        } catch (RuntimeException ex) {
            return logical + " (command naming unavailable: " + ex.getMessage() + ")";
        }
    }
}
