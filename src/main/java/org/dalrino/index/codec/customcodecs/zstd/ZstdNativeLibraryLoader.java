/*
 * Selects the bundled zstd shared library for the current OS and CPU from the classpath, copies it
 * to a temporary file, loads it with System.load, and returns a SymbolLookup for use with the
 * Foreign Function & Memory API. The resource path is built from mapOs and mapArch,
 * extractNativeLibrary writes the file, and loadZstdLibrary runs these steps in order. Every
 * failure surfaces as a LinkageError.
 */
package org.dalrino.index.codec.customcodecs.zstd;

import java.io.File;
import java.io.IOException;
import java.lang.foreign.Linker;
import java.lang.foreign.SymbolLookup;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;

/**
 * Internal helper that extracts and loads bundled ZSTD native libraries for FFM usage.
 */
public final class ZstdNativeLibraryLoader {
    /**
     * Read once at class initialization: the dalrino.zstd.tmpdir property wins, otherwise
     * java.io.tmpdir is used.
     */
    private static final File TEMP_DIR = new File(System.getProperty("dalrino.zstd.tmpdir", System.getProperty("java.io.tmpdir")));

    private ZstdNativeLibraryLoader() {}

    public static SymbolLookup loadZstdLibrary() {
        final String resourcePath = getLibraryResourcePath();
        URL resource = ZstdNativeLibraryLoader.class.getResource(resourcePath);
        if (resource == null) {
            throw new LinkageError("Unable to find bundled ZSTD native library: " + resourcePath);
        }
        final Path extractedLibrary = AccessController.doPrivileged((PrivilegedAction<Path>) () -> extractNativeLibrary(resource));
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            System.load(extractedLibrary.toAbsolutePath().toString());
            return null;
        });
        final Linker linker = Linker.nativeLinker();
        final SymbolLookup loaderLookup = SymbolLookup.loaderLookup();
        // Symbols are searched first among libraries loaded through this class loader, which
        // includes the one just loaded, then in the native linker's default lookup, such as
        // standard C library symbols.
        return symbol -> loaderLookup.find(symbol).or(() -> linker.defaultLookup().find(symbol));
    }

    private static Path extractNativeLibrary(URL resource) {
        try {
            String libraryName = System.mapLibraryName("zstd");
            int idx = libraryName.lastIndexOf('.');
            // On Linux mapLibraryName yields "libzstd.so", so the suffix is ".so". A null suffix
            // makes createTempFile use ".tmp".
            String suffix = idx >= 0 ? libraryName.substring(idx) : null;
            File output = File.createTempFile("dalrino-zstd-", suffix, TEMP_DIR);
            // The copy is removed only when the JVM exits normally.
            output.deleteOnExit();
            try (var in = resource.openStream()) {
                Files.copy(in, output.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return output.toPath();
        } catch (IOException e) {
            throw new LinkageError("Unable to extract bundled ZSTD native library: " + e.getMessage(), e);
        }
    }

    private static String getLibraryResourcePath() {
        String os = mapOs(System.getProperty("os.name", ""));
        String arch = mapArch(System.getProperty("os.arch", ""));
        // For example, Linux on x86_64 resolves to "/aircompressor/linux-amd64/libzstd.so".
        return "/aircompressor/" + os + "-" + arch + "/" + System.mapLibraryName("zstd");
    }

    private static String mapOs(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.startsWith("linux")) {
            return "linux";
        }
        if (lower.startsWith("mac")) {
            return "macos";
        }
        throw new LinkageError("Unsupported operating system for ZSTD native library: " + name);
    }

    private static String mapArch(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        // Both JVM spellings map to one directory name, so the resource path matches whichever
        // name os.arch reports.
        if ("x86_64".equals(lower) || "amd64".equals(lower)) {
            return "amd64";
        }
        if ("aarch64".equals(lower) || "arm64".equals(lower)) {
            return "aarch64";
        }
        throw new LinkageError("Unsupported CPU architecture for ZSTD native library: " + name);
    }
}
