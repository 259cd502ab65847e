/*
 * Exercises the native zstd backend, which the @BeforeAll method requires to be loaded. The tests
 * cover round trips over offset ranges, empty input and a shared prefix, as well as range checks
 * and a destination too small for the frame. They also cover the release of per-thread native
 * state after threads end, and validation that names a missing symbol.
 */
package org.dalrino.index.codec.customcodecs.zstd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.foreign.SymbolLookup;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;

import org.dalrino.index.codec.customcodecs.ZstdBackendAvailability;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ZstdNativeTest {
  /**
   * 40 copies of a 45-byte sentence give 1800 repetitive bytes.
   */
  private static final byte[] TEXT =
      "the quick brown fox jumps over the lazy dog; ".repeat(40).getBytes(StandardCharsets.UTF_8);

  @BeforeAll
  static void nativeBackendIsLoaded() {
    ZstdBackendAvailability availability = ZstdBackendAvailability.current();
    // On failure the assertion message is the detection reason.
    assertTrue(availability.isNativeAvailable(), availability.reason());
  }

  @Test
  void roundTripsRangesInsideLargerArrays() {
    assertTrue(ZstdNative.getDefaultCompressionLevel() > 0);
    // TEXT sits at offset 7 with 3 spare bytes after it, so compress must honour both offset and
    // length.
    byte[] source = new byte[TEXT.length + 10];
    System.arraycopy(TEXT, 0, source, 7, TEXT.length);
    int bound = ZstdNative.maxCompressedLength(TEXT.length);
    assertTrue(bound >= TEXT.length);

    // Output starts at offset 5, and bound is passed as the destination length.
    byte[] compressed = new byte[bound + 5];
    int compressedLength = ZstdNative.compress(source, 7, TEXT.length, compressed, 5, bound, 3);
    assertTrue(compressedLength < TEXT.length);

    byte[] restored = new byte[TEXT.length + 4];
    // restored has 4 leading bytes to skip, and exactly TEXT.length bytes of room after them.
    assertEquals(TEXT.length, ZstdNative.decompress(compressed, 5, compressedLength, restored, 4, TEXT.length));
    assertArrayEquals(TEXT, Arrays.copyOfRange(restored, 4, restored.length));
  }

  @Test
  void roundTripsEmptyInput() {
    // Even zero input yields a non-empty frame, which decodes to 0 bytes in a zero-length
    // destination.
    byte[] compressed = new byte[ZstdNative.maxCompressedLength(0)];
    int compressedLength = ZstdNative.compress(new byte[0], 0, 0, compressed, 0, compressed.length, 3);
    assertTrue(compressedLength > 0);
    assertEquals(0, ZstdNative.decompress(compressed, 0, compressedLength, new byte[0], 0, 0));
  }

  @Test
  void roundTripsWithPrefix() {
    byte[] prefix = "the quick brown fox".getBytes(StandardCharsets.UTF_8);
    byte[] compressed = new byte[ZstdNative.maxCompressedLength(TEXT.length)];
    // The same prefix bytes must be passed to compress and to decompress.
    int compressedLength = ZstdNative.compressWithPrefix(prefix, 0, prefix.length, TEXT, 0, TEXT.length,
        compressed, 0, compressed.length, 3);

    byte[] restored = new byte[TEXT.length];
    assertEquals(TEXT.length, ZstdNative.decompressWithPrefix(prefix, 0, prefix.length, compressed, 0,
        compressedLength, restored, 0, restored.length));
    assertArrayEquals(TEXT, restored);
  }

  @Test
  void rejectsBadRangesBeforeCompressing() {
    // Each call below breaks a range of the 12-byte array: 5+10 exceeds 12, a length or offset is
    // -1, a prefix of 3+10 exceeds 12, and a prefix length of 13 exceeds 12.
    byte[] array = new byte[12];
    assertThrows(IllegalArgumentException.class, () -> ZstdNative.maxCompressedLength(-1));
    assertThrows(IllegalArgumentException.class, () -> ZstdNative.compress(array, 5, 10, array, 0, 12, 3));
    assertThrows(IllegalArgumentException.class, () -> ZstdNative.compress(array, 0, -1, array, 0, 12, 3));
    assertThrows(IllegalArgumentException.class, () -> ZstdNative.decompress(array, 0, 12, array, -1, 1));
    assertThrows(IllegalArgumentException.class,
        () -> ZstdNative.compressWithPrefix(array, 3, 10, array, 0, 1, array, 0, 12, 3));
    assertThrows(IllegalArgumentException.class,
        () -> ZstdNative.decompressWithPrefix(array, 0, 13, array, 0, 1, array, 0, 12));
  }

  @Test
  void rejectsDestinationTooSmallForFrame() {
    byte[] compressed = new byte[ZstdNative.maxCompressedLength(TEXT.length)];
    int compressedLength = ZstdNative.compress(TEXT, 0, TEXT.length, compressed, 0, compressed.length, 3);

    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> ZstdNative.decompress(compressed, 0, compressedLength, new byte[10], 0, 10));
    assertTrue(e.getMessage().startsWith("ZSTD decompression failed: "), e.getMessage());
  }

  @Test
  void freesTheNativeStateOfEndedThreads() throws Exception {
    // 8 << 20 is 8 MiB of zero bytes.
    byte[] input = new byte[8 << 20];
    byte[] compressed = new byte[ZstdNative.maxCompressedLength(input.length)];
    Runnable compressOnce = () -> ZstdNative.compress(input, 0, input.length, compressed, 0, compressed.length, 3);
    // A warm-up round, so that one-time allocations happen before the baseline is read.
    runOnShortLivedThreads(8, compressOnce);
    long before = residentBytes();
    // Each thread's state holds more than 16 MiB of native memory, so 128 kept states pass 2 GiB.
    runOnShortLivedThreads(128, compressOnce);
    long grown = residentBytes() - before;
    // 768 << 20 is 768 MiB, a limit between normal growth and the more than 2 GiB that kept states
    // would add.
    assertTrue(grown < (768 << 20), "resident memory grew by " + (grown >> 20) + " MiB");
  }

  private static void runOnShortLivedThreads(int count, Runnable task) throws Exception {
    for (int i = 0; i < count; i++) {
      // Each thread is joined before the next starts, so at most one is alive, and System.gc()
      // then asks for its thread-bound state to be collected.
      Thread thread = new Thread(task);
      thread.start();
      thread.join();
      System.gc();
    }
    // Leaves time for any cleanup that runs after collection, before memory is measured.
    Thread.sleep(200);
  }

  private static long residentBytes() throws Exception {
    // Reads the VmRSS line from Linux's /proc, so this works only on Linux; orElseThrow fails if
    // the line is absent.
    String line = Files.readAllLines(Path.of("/proc/self/status")).stream()
        .filter(l -> l.startsWith("VmRSS:")).findFirst().orElseThrow();
    // VmRSS is in kB; stripping non-digits and shifting by 10 converts it to bytes, for example
    // 123456 kB gives 126418944.
    return Long.parseLong(line.replaceAll("\\D", "")) << 10;
  }

  @Test
  void validationNamesMissingSymbol() {
    SymbolLookup symbols = ZstdBackendAvailability.current().nativeSymbols();
    // Wraps the real lookup and hides only ZSTD_DCtx_refPrefix.
    SymbolLookup lacking = name -> "ZSTD_DCtx_refPrefix".equals(name) ? Optional.empty() : symbols.find(name);

    // Validation must throw LinkageError with the missing symbol's name in the message.
    LinkageError e = assertThrows(LinkageError.class, () -> ZstdNative.validateNativeBackend(lacking));
    assertTrue(e.getMessage().contains("ZSTD_DCtx_refPrefix"), e.getMessage());
  }
}
