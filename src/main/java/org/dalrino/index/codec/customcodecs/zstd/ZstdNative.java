/*
 * Provides one static entry point for ZSTD compression and decompression of byte-array ranges,
 * with an optional prefix. On first use it picks, once, between a native library reached through
 * the Foreign Function & Memory API and the pure Java io.airlift codec. The public methods
 * validate the ranges, then hand off to the Backend cached in BACKEND. They rethrow runtime
 * exceptions as they are and wrap any other Throwable in ZstdNativeOperationException. The native
 * path gives each thread its own ZSTD contexts and native buffers, copies input into those
 * buffers, drives the context calls through NativeApi and copies the output back.
 */
package org.dalrino.index.codec.customcodecs.zstd;

import io.airlift.compress.zstd.ZstdCompressor;
import io.airlift.compress.zstd.ZstdDecompressor;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.ref.Cleaner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.dalrino.index.codec.customcodecs.ZstdBackendAvailability;

/**
 * Native ZSTD access backed by the Foreign Function &amp; Memory API, with a pure Java fallback
 * when the native library is unavailable.
 */
public final class ZstdNative {
  private static final int JAVA_DEFAULT_COMPRESSION_LEVEL = 3;
  /**
   * Holds the backend chosen by the first call to backend(); null means none has been chosen yet.
   */
  private static final AtomicReference<Backend> BACKEND = new AtomicReference<>();
  /**
   * Resolved during class initialization, so a missing string-reading method makes the whole class
   * fail to initialize.
   */
  private static final MethodHandle GET_NATIVE_STRING = findGetString();
  /**
   * Closes the BufferState of a thread that has ended and been collected, because a ThreadLocal
   * value is dropped with its thread without being closed.
   */
  private static final Cleaner CLEANER = Cleaner.create();

  private ZstdNative() {
  }

  public static int getDefaultCompressionLevel() {
    return backend().getDefaultCompressionLevel();
  }

  /**
   * Negative lengths are rejected here, before any backend is chosen or called.
   */
  public static int maxCompressedLength(int inputLength) {
    if (inputLength < 0) {
      throw new IllegalArgumentException("inputLength must be >= 0");
    }
    // invokeExact declares Throwable, so this catch pair lets IllegalArgumentException and other
    // runtime exceptions through unchanged. Checked exceptions and Errors are wrapped in
    // ZstdNativeOperationException.
    try {
      return backend().maxCompressedLength(inputLength);
    } catch (RuntimeException e) {
      throw e;
    } catch (Throwable e) {
      throw operationFailure("compression bound", e);
    }
  }

  public static int compress(
      byte[] source,
      int sourceOffset,
      int sourceLength,
      byte[] destination,
      int destinationOffset,
      int destinationLength,
      int compressionLevel) {
    // Both ranges are checked first, so a bad offset fails with a descriptive
    // IllegalArgumentException instead of a copy failure deeper down. destinationLength is the
    // most the backend may write; the result is the number of bytes actually written from
    // destinationOffset.
    checkRange(source, sourceOffset, sourceLength, "source");
    checkRange(destination, destinationOffset, destinationLength, "destination");

    try {
      return backend().compress(source, sourceOffset, sourceLength, destination, destinationOffset, destinationLength,
          compressionLevel);
    } catch (RuntimeException e) {
      throw e;
    } catch (Throwable e) {
      throw operationFailure("compression", e);
    }
  }

  public static int compressWithPrefix(
      byte[] prefix,
      int prefixOffset,
      int prefixLength,
      byte[] source,
      int sourceOffset,
      int sourceLength,
      byte[] destination,
      int destinationOffset,
      int destinationLength,
      int compressionLevel) {
    // On the Java backend this call always ends in IllegalStateException, which passes through the
    // RuntimeException catch unchanged.
    checkRange(prefix, prefixOffset, prefixLength, "prefix");
    checkRange(source, sourceOffset, sourceLength, "source");
    checkRange(destination, destinationOffset, destinationLength, "destination");

    try {
      return backend().compressWithPrefix(prefix, prefixOffset, prefixLength, source, sourceOffset, sourceLength,
          destination, destinationOffset, destinationLength, compressionLevel);
    } catch (RuntimeException e) {
      throw e;
    } catch (Throwable e) {
      throw operationFailure("compression", e);
    }
  }

  public static int decompress(
      byte[] source,
      int sourceOffset,
      int sourceLength,
      byte[] destination,
      int destinationOffset,
      int destinationLength) {
    // destinationLength bounds the decoded output. On the native backend, a frame that does not
    // fit is reported as a ZSTD error code and surfaces as IllegalArgumentException.
    checkRange(source, sourceOffset, sourceLength, "source");
    checkRange(destination, destinationOffset, destinationLength, "destination");

    try {
      return backend().decompress(source, sourceOffset, sourceLength, destination, destinationOffset,
          destinationLength);
    } catch (RuntimeException e) {
      throw e;
    } catch (Throwable e) {
      throw operationFailure("decompression", e);
    }
  }

  public static int decompressWithPrefix(
      byte[] prefix,
      int prefixOffset,
      int prefixLength,
      byte[] source,
      int sourceOffset,
      int sourceLength,
      byte[] destination,
      int destinationOffset,
      int destinationLength) {
    checkRange(prefix, prefixOffset, prefixLength, "prefix");
    checkRange(source, sourceOffset, sourceLength, "source");
    checkRange(destination, destinationOffset, destinationLength, "destination");

    try {
      return backend().decompressWithPrefix(prefix, prefixOffset, prefixLength, source, sourceOffset, sourceLength,
          destination, destinationOffset, destinationLength);
    } catch (RuntimeException e) {
      throw e;
    } catch (Throwable e) {
      throw operationFailure("decompression", e);
    }
  }

  /**
   * Marks unexpected failures of the backend machinery, as distinct from the
   * IllegalArgumentException thrown for bad arguments or ZSTD error codes.
   */
  public static final class ZstdNativeOperationException extends RuntimeException {
    public ZstdNativeOperationException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /** FFM downcall handles for ZSTD-native APIs. */
  public static final class NativeApi implements AutoCloseable {
    /**
     * Each handle is bound to one ZSTD symbol: size_t values are described as JAVA_LONG and int
     * values as JAVA_INT. Every invokeExact call must therefore cast its arguments and its result
     * to exactly those types.
     */
    private final MethodHandle createCompressionContextMethod;
    private final MethodHandle freeCompressionContextMethod;
    private final MethodHandle createDecompressionContextMethod;
    private final MethodHandle freeDecompressionContextMethod;
    private final MethodHandle maxCompressedLengthMethod;
    private final MethodHandle isErrorMethod;
    private final MethodHandle getErrorNameMethod;
    private final MethodHandle compressionContextResetMethod;
    private final MethodHandle compressionSetParameterMethod;
    private final MethodHandle compressionRefPrefixMethod;
    private final MethodHandle compress2Method;
    private final MethodHandle decompressionContextResetMethod;
    private final MethodHandle decompressionRefPrefixMethod;
    private final MethodHandle decompressMethod;
    private final int defaultCompressionLevel;

    /**
     * All symbols are resolved eagerly. A library that lacks any one of them fails here with
     * LinkageError rather than partway through an operation.
     */
    private NativeApi(SymbolLookup symbolLookup) {
      this.maxCompressedLengthMethod = downcall(symbolLookup, "ZSTD_compressBound",
          FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.JAVA_LONG));
      this.isErrorMethod = downcall(symbolLookup, "ZSTD_isError",
          FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_LONG));
      this.getErrorNameMethod = downcall(symbolLookup, "ZSTD_getErrorName",
          FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
      this.createCompressionContextMethod = downcall(symbolLookup, "ZSTD_createCCtx",
          FunctionDescriptor.of(ValueLayout.ADDRESS));
      this.freeCompressionContextMethod = downcall(symbolLookup, "ZSTD_freeCCtx",
          FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS));
      this.createDecompressionContextMethod = downcall(symbolLookup, "ZSTD_createDCtx",
          FunctionDescriptor.of(ValueLayout.ADDRESS));
      this.freeDecompressionContextMethod = downcall(symbolLookup, "ZSTD_freeDCtx",
          FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS));
      this.compressionContextResetMethod = downcall(symbolLookup, "ZSTD_CCtx_reset",
          FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
      this.compressionSetParameterMethod = downcall(symbolLookup, "ZSTD_CCtx_setParameter",
          FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
      this.compressionRefPrefixMethod = downcall(symbolLookup, "ZSTD_CCtx_refPrefix",
          FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
      this.compress2Method = downcall(symbolLookup, "ZSTD_compress2",
          FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG,
              ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
      this.decompressionContextResetMethod = downcall(symbolLookup, "ZSTD_DCtx_reset",
          FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
      this.decompressionRefPrefixMethod = downcall(symbolLookup, "ZSTD_DCtx_refPrefix",
          FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
      this.decompressMethod = downcall(symbolLookup, "ZSTD_decompressDCtx",
          FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG,
              ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));

      MethodHandle defaultLevelMethod = downcall(symbolLookup, "ZSTD_defaultCLevel",
          FunctionDescriptor.of(ValueLayout.JAVA_INT));
      // A checked failure of the default-level downcall becomes ExceptionInInitializerError;
      // runtime exceptions pass through unchanged.
      try {
        this.defaultCompressionLevel = (int) defaultLevelMethod.invokeExact();
      } catch (RuntimeException e) {
        throw e;
      } catch (Throwable e) {
        throw new ExceptionInInitializerError(e);
      }
    }

    static NativeApi create(SymbolLookup symbolLookup) {
      return new NativeApi(symbolLookup);
    }

    int getDefaultCompressionLevel() {
      return defaultCompressionLevel;
    }

    /**
     * ZSTD_compressBound works in size_t. A result that is negative or beyond int range is first
     * checked as an error code, which raises IllegalArgumentException with the error's name. A
     * non-error value too large for an int makes Math.toIntExact throw ArithmeticException.
     */
    int maxCompressedLength(int inputLength) throws Throwable {
      long result = (long) maxCompressedLengthMethod.invokeExact((long) inputLength);
      if (result < 0 || result > Integer.MAX_VALUE) {
        ensureNoError(result, "maxCompressedLength");
        return Math.toIntExact(result);
      }
      return (int) result;
    }

    /**
     * The returned pointer belongs to the caller, which must hand it to the matching free method;
     * BufferState.close does this.
     */
    MemorySegment createCompressionContext() throws Throwable {
      return createContext(createCompressionContextMethod, "compression");
    }

    MemorySegment createDecompressionContext() throws Throwable {
      return createContext(createDecompressionContextMethod, "decompression");
    }

    void freeCompressionContext(MemorySegment context) {
      freeContext(context, freeCompressionContextMethod);
    }

    void freeDecompressionContext(MemorySegment context) {
      freeContext(context, freeDecompressionContextMethod);
    }

    /**
     * Runs one native compression in this order: copy the source and any prefix into native
     * segments, reset the session, set the level, reference the prefix, call ZSTD_compress2, then
     * copy the result back. Each segment must be at least as long as its length argument, and all
     * are written from offset 0.
     */
    int compress(
        MemorySegment compressionContext,
        byte[] source,
        int sourceOffset,
        int sourceLength,
        byte[] destination,
        int destinationOffset,
        int destinationLength,
        int compressionLevel,
        MemorySegment sourceSegment,
        MemorySegment destinationSegment,
        MemorySegment prefixSegment,
        byte[] prefix,
        int prefixOffset,
        int prefixLength) throws Throwable {
      copyArrayToNative(source, sourceOffset, sourceSegment, sourceLength);
      // A zero-length prefix is referenced as a NULL pointer with size 0, so no prefix is applied.
      // The prefix array may then be null, because it is never read.
      MemorySegment effectivePrefixSegment = prefixLength == 0 ? MemorySegment.NULL : prefixSegment;
      if (prefixLength > 0) {
        copyArrayToNative(prefix, prefixOffset, prefixSegment, prefixLength);
      }

      // ZSTD_RESET_SESSION_ONLY clears any unfinished session left on this reused per-thread
      // context before the new parameters are applied.
      ensureNoError((long) compressionContextResetMethod.invokeExact(compressionContext,
          PrefixContextBackend.ZSTD_RESET_SESSION_ONLY), "compression context reset");
      // The level is set on every call because one context serves callers that ask for different
      // levels.
      ensureNoError((long) compressionSetParameterMethod.invokeExact(compressionContext,
          PrefixContextBackend.ZSTD_C_COMPRESSION_LEVEL, compressionLevel), "set compression level");
      // ZSTD references the prefix without copying it, so the native prefix segment must stay
      // unchanged until compress2 returns. The reference covers only the next frame, so it is set
      // again on each call.
      ensureNoError((long) compressionRefPrefixMethod.invokeExact(compressionContext, effectivePrefixSegment,
          (long) prefixLength), "set compression prefix");

      long result = (long) compress2Method.invokeExact(compressionContext, destinationSegment, (long) destinationLength,
          sourceSegment, (long) sourceLength);
      // Only the first compressedLength bytes are copied back; bytes of destination beyond them
      // are left untouched.
      int compressedLength = decodeResultLength(result, destinationLength, "compression");
      copyNativeToArray(destinationSegment, destination, destinationOffset, compressedLength);
      return compressedLength;
    }

    /**
     * Mirrors compress: copy the input, reset the decompression session, reference the same prefix
     * used for compression, decode into at most destinationLength bytes and copy those bytes back.
     */
    int decompress(
        MemorySegment decompressionContext,
        byte[] source,
        int sourceOffset,
        int sourceLength,
        byte[] destination,
        int destinationOffset,
        int destinationLength,
        MemorySegment sourceSegment,
        MemorySegment destinationSegment,
        MemorySegment prefixSegment,
        byte[] prefix,
        int prefixOffset,
        int prefixLength) throws Throwable {
      copyArrayToNative(source, sourceOffset, sourceSegment, sourceLength);
      MemorySegment effectivePrefixSegment = prefixLength == 0 ? MemorySegment.NULL : prefixSegment;
      if (prefixLength > 0) {
        copyArrayToNative(prefix, prefixOffset, prefixSegment, prefixLength);
      }

      // Decompression has no level to set, so only the reset and the prefix reference precede the
      // decode call.
      ensureNoError((long) decompressionContextResetMethod.invokeExact(decompressionContext,
          PrefixContextBackend.ZSTD_RESET_SESSION_ONLY),
          "decompression context reset");
      ensureNoError((long) decompressionRefPrefixMethod.invokeExact(decompressionContext, effectivePrefixSegment,
          (long) prefixLength), "set decompression prefix");

      long result = (long) decompressMethod.invokeExact(decompressionContext, destinationSegment,
          (long) destinationLength, sourceSegment, (long) sourceLength);
      int decompressedLength = decodeResultLength(result, destinationLength, "decompression");
      copyNativeToArray(destinationSegment, destination, destinationOffset, decompressedLength);
      return decompressedLength;
    }

    /**
     * Downcall handles own no native memory, so closing releases nothing; contexts are freed
     * separately through the free methods.
     */
    @Override
    public void close() {
      // Nothing to release.
    }

    /**
     * ZSTD reports a failed context allocation by returning NULL, which shows up here as address
     * 0.
     */
    private MemorySegment createContext(MethodHandle method, String label) throws Throwable {
      MemorySegment context = (MemorySegment) method.invokeExact();
      if (context.address() == 0L) {
        throw new IllegalStateException("ZSTD create " + label + " context failed");
      }
      return context;
    }

    /**
     * ZSTD error codes are very large size_t values that read as negative in a Java long. Any
     * value that is negative or larger than the output capacity is therefore checked with
     * ZSTD_isError. For example, a destination too small for the frame yields such a code and
     * becomes IllegalArgumentException, while 512 with capacity 4096 is returned directly.
     */
    private int decodeResultLength(long code, int maxSuccessLength, String operation) {
      if (code < 0 || code > maxSuccessLength) {
        ensureNoError(code, operation);
        return Math.toIntExact(code);
      }
      return (int) code;
    }

    private boolean isErrorCode(long code) {
      try {
        return (int) isErrorMethod.invokeExact(code) != 0;
      } catch (RuntimeException e) {
        throw e;
      } catch (Throwable e) {
        throw operationFailure("error check", e);
      }
    }

    /**
     * Used only to build an error message, so any failure, including a NULL name pointer, yields
     * "unknown" rather than hiding the ZSTD error being reported.
     */
    private String getErrorName(long code) {
      try {
        MemorySegment name = (MemorySegment) getErrorNameMethod.invokeExact(code);
        if (name.address() == 0L) {
          return "unknown";
        }
        // The returned pointer is a zero-length segment; widen it so the C string can be read.
        return readNativeString(name.reinterpret(Long.MAX_VALUE));
      } catch (Throwable e) {
        return "unknown";
      }
    }

    /**
     * A non-error code returns silently, and the caller decides how to use the value.
     */
    private void ensureNoError(long code, String operation) {
      if (isErrorCode(code)) {
        throw new IllegalArgumentException("ZSTD " + operation + " failed: " + getErrorName(code));
      }
    }
  }

  /**
   * Implementations receive ranges already validated by the public methods. They declare Throwable
   * so that downcall failures reach the public wrappers to be classified.
   */
  private interface Backend {
    int getDefaultCompressionLevel();
    int maxCompressedLength(int inputLength) throws Throwable;
    int compress(
        byte[] source,
        int sourceOffset,
        int sourceLength,
        byte[] destination,
        int destinationOffset,
        int destinationLength,
        int compressionLevel) throws Throwable;
    int compressWithPrefix(
        byte[] prefix,
        int prefixOffset,
        int prefixLength,
        byte[] source,
        int sourceOffset,
        int sourceLength,
        byte[] destination,
        int destinationOffset,
        int destinationLength,
        int compressionLevel) throws Throwable;
    int decompress(
        byte[] source,
        int sourceOffset,
        int sourceLength,
        byte[] destination,
        int destinationOffset,
        int destinationLength) throws Throwable;
    int decompressWithPrefix(
        byte[] prefix,
        int prefixOffset,
        int prefixLength,
        byte[] source,
        int sourceOffset,
        int sourceLength,
        byte[] destination,
        int destinationOffset,
        int destinationLength) throws Throwable;
  }

  /**
   * The pure Java fallback, built on the io.airlift codec; reason records why the native library
   * was unavailable and appears in the prefix error message.
   */
  private static final class JavaBackend implements Backend {
    private final String reason;
    /**
     * Each thread gets its own compressor and decompressor, so concurrent callers never share an
     * instance.
     */
    private final ThreadLocal<ZstdCompressor> compressors = ThreadLocal.withInitial(ZstdCompressor::new);
    private final ThreadLocal<ZstdDecompressor> decompressors = ThreadLocal.withInitial(ZstdDecompressor::new);

    private JavaBackend(String reason) {
      this.reason = reason;
    }

    @Override
    public int getDefaultCompressionLevel() {
      return JAVA_DEFAULT_COMPRESSION_LEVEL;
    }

    @Override
    public int maxCompressedLength(int inputLength) {
      return compressors.get().maxCompressedLength(inputLength);
    }

    @Override
    public int compress(
        byte[] source,
        int sourceOffset,
        int sourceLength,
        byte[] destination,
        int destinationOffset,
        int destinationLength,
        int compressionLevel) {
      return compressors.get().compress(source, sourceOffset, sourceLength, destination, destinationOffset,
          destinationLength);
    }

    @Override
    public int compressWithPrefix(
        byte[] prefix,
        int prefixOffset,
        int prefixLength,
        byte[] source,
        int sourceOffset,
        int sourceLength,
        byte[] destination,
        int destinationOffset,
        int destinationLength,
        int compressionLevel) {
      throw unsupportedPrefix();
    }

    @Override
    public int decompress(
        byte[] source,
        int sourceOffset,
        int sourceLength,
        byte[] destination,
        int destinationOffset,
        int destinationLength) {
      return decompressors.get().decompress(source, sourceOffset, sourceLength, destination, destinationOffset,
          destinationLength);
    }

    @Override
    public int decompressWithPrefix(
        byte[] prefix,
        int prefixOffset,
        int prefixLength,
        byte[] source,
        int sourceOffset,
        int sourceLength,
        byte[] destination,
        int destinationOffset,
        int destinationLength) {
      throw unsupportedPrefix();
    }

    /**
     * As an IllegalStateException it passes the public methods' RuntimeException catch unchanged.
     */
    private IllegalStateException unsupportedPrefix() {
      return new IllegalStateException(
          "ZSTD prefix/dictionary compression requires the native backend; current backend is pure Java (" + reason
              + ")");
    }
  }

  /**
   * Initialization-on-demand holder: the JVM builds INSTANCE exactly once, on the first read
   * through nativeApi(). If the library is unavailable, the IllegalStateException fails class
   * initialization. The first call then sees ExceptionInInitializerError and later calls see
   * NoClassDefFoundError.
   */
  private static final class NativeApiHolder {
    private static final NativeApi INSTANCE = create();

    private static NativeApi create() {
      ZstdBackendAvailability availability = ZstdBackendAvailability.current();
      if (!availability.isNativeAvailable()) {
        throw new IllegalStateException("ZSTD native backend unavailable: " + availability.reason());
      }
      return NativeApi.create(availability.nativeSymbols());
    }
  }

  /**
   * The native backend shares one NativeApi and keeps a BufferState per thread. Each thread
   * therefore owns its own ZSTD contexts and buffers, and no locking is needed.
   */
  private static final class PrefixContextBackend implements Backend, AutoCloseable {
    /**
     * 100 is ZSTD's parameter id for the compression level; NativeApi.compress passes it to
     * ZSTD_CCtx_setParameter.
     */
    private static final int ZSTD_C_COMPRESSION_LEVEL = 100;
    private static final int ZSTD_RESET_SESSION_ONLY = 1;

    private final NativeApi nativeApi;
    private final ThreadLocal<BufferState> states;

    private PrefixContextBackend(SymbolLookup symbolLookup) {
      this.nativeApi = NativeApi.create(symbolLookup);
      // A thread's BufferState, including its native contexts, is created the first time that
      // thread compresses or decompresses, and freed by CLEANER once that thread is gone.
      this.states = ThreadLocal.withInitial(() -> {
        try {
          BufferState state = new BufferState(nativeApi);
          CLEANER.register(Thread.currentThread(), state::close);
          return state;
        } catch (RuntimeException e) {
          throw e;
        } catch (Throwable e) {
          throw operationFailure("context initialization", e);
        }
      });
    }

    @Override
    public void close() {
      // states.get() creates a state for the calling thread if it had none; only that thread's
      // state is freed and removed.
      BufferState state = states.get();
      state.close();
      states.remove();
      nativeApi.close();
    }

    @Override
    public int getDefaultCompressionLevel() {
      return nativeApi.getDefaultCompressionLevel();
    }

    @Override
    public int maxCompressedLength(int inputLength) throws Throwable {
      return nativeApi.maxCompressedLength(inputLength);
    }

    @Override
    public int compress(
        byte[] source,
        int sourceOffset,
        int sourceLength,
        byte[] destination,
        int destinationOffset,
        int destinationLength,
        int compressionLevel) throws Throwable {
      // A null prefix of length 0 selects the no-prefix path, and the prefix array is never
      // touched.
      return compressInternal(source, sourceOffset, sourceLength, destination, destinationOffset, destinationLength,
          compressionLevel, null, 0, 0);
    }

    @Override
    public int compressWithPrefix(
        byte[] prefix,
        int prefixOffset,
        int prefixLength,
        byte[] source,
        int sourceOffset,
        int sourceLength,
        byte[] destination,
        int destinationOffset,
        int destinationLength,
        int compressionLevel) throws Throwable {
      return compressInternal(source, sourceOffset, sourceLength, destination, destinationOffset, destinationLength,
          compressionLevel, prefix, prefixOffset, prefixLength);
    }

    private int compressInternal(
        byte[] source,
        int sourceOffset,
        int sourceLength,
        byte[] destination,
        int destinationOffset,
        int destinationLength,
        int compressionLevel,
        byte[] prefix,
        int prefixOffset,
        int prefixLength) throws Throwable {
      // Capacity must be ensured before any segment is sliced, because growing closes the old
      // arena and makes every earlier slice unusable. Math.max(1, prefixLength) keeps the prefix
      // requirement at the initial one byte, so an absent prefix never triggers reallocation.
      BufferState state = states.get();
      state.ensureOperationCapacity(sourceLength, destinationLength, Math.max(1, prefixLength));
      return nativeApi.compress(
          state.compressionContext(),
          source,
          sourceOffset,
          sourceLength,
          destination,
          destinationOffset,
          destinationLength,
          compressionLevel,
          state.sourceSegment(sourceLength),
          state.destinationSegment(destinationLength),
          prefixLength == 0 ? MemorySegment.NULL : state.prefixSegment(prefixLength),
          prefix,
          prefixOffset,
          prefixLength);
    }

    @Override
    public int decompress(
        byte[] source,
        int sourceOffset,
        int sourceLength,
        byte[] destination,
        int destinationOffset,
        int destinationLength) throws Throwable {
      return decompressInternal(source, sourceOffset, sourceLength, destination, destinationOffset, destinationLength,
          null, 0, 0);
    }

    @Override
    public int decompressWithPrefix(
        byte[] prefix,
        int prefixOffset,
        int prefixLength,
        byte[] source,
        int sourceOffset,
        int sourceLength,
        byte[] destination,
        int destinationOffset,
        int destinationLength) throws Throwable {
      return decompressInternal(source, sourceOffset, sourceLength, destination, destinationOffset, destinationLength,
          prefix, prefixOffset, prefixLength);
    }

    private int decompressInternal(
        byte[] source,
        int sourceOffset,
        int sourceLength,
        byte[] destination,
        int destinationOffset,
        int destinationLength,
        byte[] prefix,
        int prefixOffset,
        int prefixLength) throws Throwable {
      // Same order as compressInternal: grow first, then slice.
      BufferState state = states.get();
      state.ensureOperationCapacity(sourceLength, destinationLength, Math.max(1, prefixLength));
      return nativeApi.decompress(
          state.decompressionContext(),
          source,
          sourceOffset,
          sourceLength,
          destination,
          destinationOffset,
          destinationLength,
          state.sourceSegment(sourceLength),
          state.destinationSegment(destinationLength),
          prefixLength == 0 ? MemorySegment.NULL : state.prefixSegment(prefixLength),
          prefix,
          prefixOffset,
          prefixLength);
    }

  }

  /**
   * Per-thread native state: two reusable ZSTD contexts and three growable buffers in a shared
   * arena. Only the creating thread uses them, which is why instances live in a ThreadLocal; the
   * arena is shared so that CLEANER can close it after that thread has ended.
   */
  static final class BufferState {
    private final NativeApi nativeApi;
    private final MemorySegment compressionContext;
    private final MemorySegment decompressionContext;

    /**
     * The capacities always equal the byte sizes of the buffers currently allocated from arena;
     * arena is replaced whenever any buffer grows.
     */
    private Arena arena;
    private MemorySegment sourceBuffer;
    private MemorySegment destinationBuffer;
    private MemorySegment prefixBuffer;
    private int sourceCapacity;
    private int destinationCapacity;
    private int prefixCapacity;
    /**
     * Set by the first close, so a state closed through its backend is not freed again by CLEANER.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    private BufferState(NativeApi nativeApi) throws Throwable {
        this.nativeApi = nativeApi;
        this.arena = Arena.ofShared();
        this.sourceBuffer = arena.allocate(1);
        this.destinationBuffer = arena.allocate(1);
        this.prefixBuffer = arena.allocate(1);
        this.sourceCapacity = 1;
        this.destinationCapacity = 1;
        this.prefixCapacity = 1;

      // If creating the decompression context fails, the compression context is freed before
      // rethrowing; dctx may still be null then, which freeContext ignores.
      MemorySegment cctx = nativeApi.createCompressionContext();
      MemorySegment dctx = null;
      try {
        dctx = nativeApi.createDecompressionContext();
        this.compressionContext = cctx;
        this.decompressionContext = dctx;
      } catch (Throwable e) {
        nativeApi.freeDecompressionContext(dctx);
        nativeApi.freeCompressionContext(cctx);
        throw e;
      }
    }

    /**
     * All three buffers are reallocated together in a fresh arena whenever one must grow, since an
     * arena frees its memory all at once. Example: with capacities 1/1/1, a call needing
     * 100 source bytes, 200 destination bytes and no prefix yields targets 100, 200 and 1. Old
     * contents are not carried over, which is harmless because every operation recopies its input.
     */
    void ensureOperationCapacity(int sourceRequired, int destinationRequired, int prefixRequired) {
      int sourceTarget = nextCapacity(sourceCapacity, sourceRequired);
      int destinationTarget = nextCapacity(destinationCapacity, destinationRequired);
      int prefixTarget = nextCapacity(prefixCapacity, prefixRequired);
      if (sourceTarget == sourceCapacity && destinationTarget == destinationCapacity
          && prefixTarget == prefixCapacity) {
        return;
      }

      arena.close();
      arena = Arena.ofShared();
      sourceCapacity = sourceTarget;
      destinationCapacity = destinationTarget;
      prefixCapacity = prefixTarget;
      sourceBuffer = arena.allocate(sourceCapacity);
      destinationBuffer = arena.allocate(destinationCapacity);
      prefixBuffer = arena.allocate(prefixCapacity);
    }

    /**
     * Slices start at offset 0 and must be taken after ensureOperationCapacity; asking for more
     * than the current capacity throws IndexOutOfBoundsException.
     */
    MemorySegment sourceSegment(int length) {
      return sourceBuffer.asSlice(0L, length);
    }

    MemorySegment destinationSegment(int length) {
      return destinationBuffer.asSlice(0L, length);
    }

    MemorySegment prefixSegment(int length) {
      return prefixBuffer.asSlice(0L, length);
    }

    MemorySegment compressionContext() {
      return compressionContext;
    }

    MemorySegment decompressionContext() {
      return decompressionContext;
    }

    /**
     * Contexts are freed before the arena closes; the state must not be used afterwards.
     */
    void close() {
      if (closed.getAndSet(true)) {
        return;
      }
      nativeApi.freeDecompressionContext(decompressionContext);
      nativeApi.freeCompressionContext(compressionContext);
      arena.close();
    }
  }

  /**
   * Null references, NULL pointers and failures of the free call are all ignored, and the ZSTD
   * return value is discarded.
   */
  private static void freeContext(MemorySegment context, MethodHandle method) {
    if (context == null || context.address() == 0L || method == null) {
      return;
    }
    try {
      long ignored = (long) method.invokeExact(context);
    } catch (Throwable ignore) {
      // best-effort cleanup
    }
  }



  public static NativeApi nativeApi() {
    return NativeApiHolder.INSTANCE;
  }

  /**
   * Lock-free lazy selection: racing threads may each build a backend, but compareAndSet lets only
   * the first become BACKEND, and the rest return it. A losing PrefixContextBackend holds only
   * downcall handles, because its contexts are created lazily per thread.
   */
  private static Backend backend() {
    Backend backend = BACKEND.get();
    if (backend != null) {
      return backend;
    }

    // Availability is read only while no backend is cached; after that it has no effect until
    // resetBackendForTests clears BACKEND.
    ZstdBackendAvailability availability = ZstdBackendAvailability.current();
    backend = availability.isNativeAvailable()
        ? new PrefixContextBackend(availability.nativeSymbols())
        : new JavaBackend(availability.reason());

    if (BACKEND.compareAndSet(null, backend)) {
      return backend;
    }
    return BACKEND.get();
  }

  public static void resetBackendForTests() {
    BACKEND.set(null);
  }

  /**
   * Building a NativeApi resolves every required symbol and calls ZSTD_defaultCLevel. A missing
   * symbol therefore throws LinkageError, and no native context or buffer is allocated.
   */
  public static void validateNativeBackend(SymbolLookup symbolLookup) {
    NativeApi api = NativeApi.create(symbolLookup);
    if (api != null) {
      api.close();
    }
  }

  static void copyArrayToNative(byte[] source, int sourceOffset, MemorySegment destination, int length) {
    MemorySegment.copy(source, sourceOffset, destination, ValueLayout.JAVA_BYTE, 0L, length);
  }

  static void copyNativeToArray(MemorySegment source, byte[] destination, int destinationOffset, int length) {
    MemorySegment.copy(source, ValueLayout.JAVA_BYTE, 0L, destination, destinationOffset, length);
  }

  /**
   * Comparing offset with bytes.length - length avoids the int overflow that offset + length could
   * hit. Example: an array of 12 with offset 5 and length 10 gives 5 > 2 and throws, while offset
   * 2 passes. A null array fails with NullPointerException.
   */
  private static void checkRange(byte[] bytes, int offset, int length, String label) {
    if (offset < 0 || length < 0 || offset > bytes.length - length) {
      throw new IllegalArgumentException(label + " range out of bounds: offset=" + offset + ", length=" + length
          + ", arrayLength=" + bytes.length);
    }
  }

  /**
   * A missing symbol raises LinkageError naming it. Linker.nativeLinker is a restricted method, so
   * the JVM may warn or refuse unless native access is enabled.
   */
  private static MethodHandle downcall(
      SymbolLookup symbolLookup,
      String symbolName,
      FunctionDescriptor descriptor
  ) {
    MemorySegment symbol = symbolLookup.find(symbolName)
        .orElseThrow(() -> new LinkageError("Unable to resolve ZSTD symbol: " + symbolName));
    return Linker.nativeLinker().downcallHandle(symbol, descriptor);
  }

  /**
   * Takes the larger of double the current capacity and the requirement, computed in long so the
   * doubling cannot overflow. Examples: current 1 and required 10 give max(2, 10) = 10; current 16
   * and required 20 give 32. A result above Integer.MAX_VALUE throws IllegalArgumentException.
   */
  static int nextCapacity(int current, int required) {
    if (required <= current) {
      return current;
    }
    long next = Math.max((long) current << 1, required);
    if (next > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("buffer too large: " + required);
    }
    return (int) next;
  }

  private static ZstdNativeOperationException operationFailure(String operation, Throwable cause) {
    return new ZstdNativeOperationException("Unexpected ZSTD " + operation + " failure", cause);
  }

  /**
   * The handle's type is (MemorySegment, long)String, so invokeExact needs the 0L and the String
   * cast. The string is read from offset 0 up to its terminating zero byte.
   */
  static String readNativeString(MemorySegment segment) throws Throwable {
    return (String) GET_NATIVE_STRING.invokeExact(segment, 0L);
  }

  private static MethodHandle findGetString() {
    // The zero-terminated string reader is looked up as getString on feature release 22 and later,
    // and as getUtf8String before that. Looking it up through a method handle lets the same class
    // run on either.
    String methodName = Runtime.version().feature() >= 22 ? "getString" : "getUtf8String";
    try {
      return MethodHandles.publicLookup().findVirtual(
          MemorySegment.class,
          methodName,
          MethodType.methodType(String.class, long.class));
    } catch (NoSuchMethodException | IllegalAccessException e) {
      throw new ExceptionInInitializerError(e);
    }
  }
}
