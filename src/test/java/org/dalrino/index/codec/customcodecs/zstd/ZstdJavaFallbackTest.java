/*
 * Checks the pure Java fallback when the native library cannot be extracted. In that case
 * ZstdBackendAvailability reports native as unavailable, and plain compress and decompress still
 * round-trip. The prefix calls throw IllegalStateException, and the message of that exception
 * carries the extraction failure.
 */
package org.dalrino.index.codec.customcodecs.zstd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.dalrino.index.codec.customcodecs.ZstdBackendAvailability;
import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own (surefire does not reuse forks): the temporary folder is set to one
 * that does not exist before the loader class initializes, so the native library cannot be
 * extracted.
 */
class ZstdJavaFallbackTest {
  static {
    // This runs when the test class initializes, before anything touches ZstdNative or
    // ZstdBackendAvailability, whose detection happens once per JVM.
    System.setProperty("dalrino.zstd.tmpdir", "/nonexistent/dalrino-zstd");
  }

  private static final byte[] TEXT = "fallback text, fallback text, fallback text".getBytes(StandardCharsets.UTF_8);

  @Test
  void javaBackendRoundTrips() {
    assertFalse(ZstdBackendAvailability.current().isNativeAvailable());
    byte[] compressed = new byte[ZstdNative.maxCompressedLength(TEXT.length)];
    int compressedLength = ZstdNative.compress(TEXT, 0, TEXT.length, compressed, 0, compressed.length,
        ZstdNative.getDefaultCompressionLevel());

    byte[] restored = new byte[TEXT.length];
    // decompress returns the number of bytes written, which must equal the original length.
    assertEquals(TEXT.length, ZstdNative.decompress(compressed, 0, compressedLength, restored, 0, restored.length));
    assertArrayEquals(TEXT, restored);
  }

  @Test
  void prefixCallsRefuseWithReason() {
    byte[] buffer = new byte[100];
    IllegalStateException e = assertThrows(IllegalStateException.class,
        () -> ZstdNative.compressWithPrefix(TEXT, 0, 4, TEXT, 0, TEXT.length, buffer, 0, buffer.length, 3));
    // The refusal carries the load failure's text, so the cause reaches the caller.
    assertTrue(e.getMessage().contains("Unable to extract bundled ZSTD native library"), e.getMessage());
    assertThrows(IllegalStateException.class,
        () -> ZstdNative.decompressWithPrefix(TEXT, 0, 4, buffer, 0, 10, buffer, 0, buffer.length));
  }
}
