/*
 * A short tour of the library. It plays only the caller's and the host's part and makes its own
 * input in a temporary folder; see the README for the command that runs it.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dalrino.common.io.DistributionScriptNames;
import org.dalrino.index.codec.customcodecs.ZstdBackendAvailability;
import org.dalrino.index.codec.customcodecs.zstd.ZstdNative;
import org.dalrino.plugins.Plugin;
import org.dalrino.security.agent.bootstrap.AgentPolicy;
import org.dalrino.security.agent.bootstrap.FileAccessChecker;
import org.dalrino.security.agent.policy.PolicyFile;

/**
 * Runs every step in one temporary home folder, which is left in place when main returns.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    Path home = Files.createTempDirectory("dalrino-example");

    // A renamed launcher and the bin folder's name map.
    Path bin = Files.createDirectory(home.resolve("bin"));
    // The renamed file has to exist before the map is read, because a map entry whose target is
    // missing is rejected.
    Files.createFile(bin.resolve("mysearch-cli"));
    // The map starts with the three header lines format, kind and prefix, then has one entry from
    // the logical name to the installed name, so display prints mysearch-cli.
    Files.writeString(bin.resolve("bin-name-map.properties"), "format=1\nkind=bin\nprefix=mysearch\ndalrino-cli=mysearch-cli\n");
    System.out.println("launcher dalrino-cli is shown as: " + DistributionScriptNames.display(home, "dalrino-cli"));

    // Compression, plain and with a prefix.
    ZstdBackendAvailability availability = ZstdBackendAvailability.current();
    // reason is null when native is available; otherwise it holds the text of the load or
    // validation failure.
    System.out.println("zstd backend: " + (availability.isNativeAvailable() ? "native" : "pure Java (" + availability.reason() + ")"));
    // 50 copies of a 55-byte sentence make 2750 highly repetitive bytes, which compress far below
    // their size.
    byte[] text = "A search server indexes documents and answers queries. ".repeat(50).getBytes(StandardCharsets.UTF_8);
    byte[] prefix = "A search server indexes documents".getBytes(StandardCharsets.UTF_8);
    // Sizing by maxCompressedLength gives compress room for any input; restored must hold the
    // whole decompressed frame.
    byte[] compressed = new byte[ZstdNative.maxCompressedLength(text.length)];
    byte[] restored = new byte[text.length];
    // The return value is the number of bytes written, so only the first size bytes of compressed
    // are passed on to decompress.
    int size = ZstdNative.compress(text, 0, text.length, compressed, 0, compressed.length, ZstdNative.getDefaultCompressionLevel());
    int back = ZstdNative.decompress(compressed, 0, size, restored, 0, restored.length);
    System.out.println("compressed " + text.length + " bytes to " + size + ", restored " + back + ", match: " + Arrays.equals(text, restored));
    // The prefix calls throw IllegalStateException when only the pure Java backend is present, so
    // this block reports the refusal instead of failing.
    try {
      size = ZstdNative.compressWithPrefix(prefix, 0, prefix.length, text, 0, text.length, compressed, 0, compressed.length, 3);
      // The prefix must be the same bytes as in the compress call.
      back = ZstdNative.decompressWithPrefix(prefix, 0, prefix.length, compressed, 0, size, restored, 0, restored.length);
      System.out.println("with prefix: " + size + " bytes, restored " + back + ", match: " + Arrays.equals(text, restored));
    } catch (IllegalStateException e) {
      System.out.println("with prefix: refused: " + e.getMessage());
    }

    // A policy file, registered as the agent and the server would.
    Path data = Files.createDirectory(home.resolve("data"));
    // ${data} expands from the map given to parse and ${/} to the file separator; a grant without
    // codeBase covers all code, and "-" covers everything beneath data.
    Path policyFile = Files.writeString(home.resolve("example.policy"),
        "grant {\n  permission java.io.FilePermission \"${data}${/}-\", \"read\";\n};\n");
    PolicyFile policy = PolicyFile.parse(policyFile, Map.of("data", data.toString()));
    // register throws IllegalStateException unless this has been called first.
    AgentPolicy.markAgentLoaded();
    // The set names file-system schemes whose paths pass unchecked, and the list holds class-name
    // patterns for callers allowed to exit; both are left empty here.
    AgentPolicy.register(policy, Set.of(), List.of());
    Path index = data.resolve("index");
    FileAccessChecker.check("read", new Object[] {index});
    System.out.println("read " + index + ": allowed");
    try {
      // Only read is granted under data, so this throws SecurityException.
      FileAccessChecker.check("write", new Object[] {index});
      System.out.println("write " + index + ": allowed");
    } catch (SecurityException e) {
      // Only the first line of the refusal message is printed.
      System.out.println("write " + index + ": refused: " + e.getMessage().lines().findFirst().orElse(""));
    }

    // The plugin, loaded as the engine loads one.
    Object plugin = Class.forName("org.dalrino.common.DependencyPlugin").getConstructor().newInstance();
    System.out.println(plugin.getClass().getName() + " is a Plugin: " + (plugin instanceof Plugin));
  }
}
