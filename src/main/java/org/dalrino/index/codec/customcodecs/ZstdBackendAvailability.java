/*
 * Decides once per JVM whether ZstdNative may use the native zstd library bundled on the classpath.
 * The library is loaded through ZstdNativeLibraryLoader and every required symbol is checked with
 * ZstdNative.validateNativeBackend. If either step fails, native is unavailable and reason says
 * why; ZstdNative then falls back to the pure Java codec.
 */
package org.dalrino.index.codec.customcodecs;

import java.lang.foreign.SymbolLookup;

import org.dalrino.index.codec.customcodecs.zstd.ZstdNative;
import org.dalrino.index.codec.customcodecs.zstd.ZstdNativeLibraryLoader;

/**
 * The outcome of loading and validating the bundled native zstd library.
 */
public final class ZstdBackendAvailability {
  /**
   * Built on the first call to current(), when this class initializes, and never again.
   */
  private static final ZstdBackendAvailability CURRENT = detect();

  /**
   * Null exactly when native is unavailable; reason is null exactly when it is available.
   */
  private final SymbolLookup nativeSymbols;
  private final String reason;

  private ZstdBackendAvailability(SymbolLookup nativeSymbols, String reason) {
    this.nativeSymbols = nativeSymbols;
    this.reason = reason;
  }

  public static ZstdBackendAvailability current() {
    return CURRENT;
  }

  public boolean isNativeAvailable() {
    return nativeSymbols != null;
  }

  public String reason() {
    return reason;
  }

  public SymbolLookup nativeSymbols() {
    return nativeSymbols;
  }

  private static ZstdBackendAvailability detect() {
    try {
      SymbolLookup symbols = ZstdNativeLibraryLoader.loadZstdLibrary();
      ZstdNative.validateNativeBackend(symbols);
      return new ZstdBackendAvailability(symbols, null);
    } catch (LinkageError | RuntimeException e) {
      return new ZstdBackendAvailability(null, e.toString());
    }
  }
}
