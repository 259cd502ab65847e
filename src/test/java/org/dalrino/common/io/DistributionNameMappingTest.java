/*
 * Tests DistributionNameMapping.read on folders built by directory, each holding named empty files
 * and a map file stored under the kind's file name. The tests cover lookups in both directions and
 * identity for unmapped names and for a folder with no map. They also cover the exact file:line:
 * message for each malformed map.
 */
package org.dalrino.common.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.dalrino.common.io.DistributionNameMapping.Kind;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DistributionNameMappingTest {
  private static final String BIN_HEADER = "format=1\nkind=bin\nprefix=mysearch\n";

  @TempDir
  Path dir;

  @Test
  void readsBinMapAndLooksUpBothWays() throws IOException {
    // A comment line and spaces around = are accepted; dalrino-keystore is present but unmapped.
    Path bin = directory("bin", Kind.BIN, BIN_HEADER + "# launchers\ndalrino-cli=mysearch-cli\ndalrino.bat = mysearch.bat\n",
        "mysearch-cli", "mysearch.bat", "dalrino-keystore");
    DistributionNameMapping mapping = DistributionNameMapping.read(bin, Kind.BIN);

    assertEquals(Map.of("dalrino-cli", "mysearch-cli", "dalrino.bat", "mysearch.bat"), mapping.getNames());
    assertEquals("mysearch.bat", mapping.actualName("dalrino.bat"));
    assertEquals("dalrino-cli", mapping.logicalName("mysearch-cli"));
    // A name missing from the map is returned unchanged.
    assertEquals("dalrino-keystore", mapping.actualName("dalrino-keystore"));
  }

  @Test
  void readsJarMapOnlyForReleaseJars() throws IOException {
    Path lib = directory("lib", Kind.JAR, "format=1\nkind=jar\nprefix=my-search\ndalrino-core-1.0.jar=my-search-core-1.0.jar\n",
        "my-search-core-1.0.jar");
    assertEquals("my-search-core-1.0.jar", DistributionNameMapping.read(lib, Kind.JAR).actualName("dalrino-core-1.0.jar"));

    Path other = directory("other", Kind.JAR, "format=1\nkind=jar\nprefix=my\ndalrino-cli=my-cli\n", "my-cli");
    IOException e = assertThrows(IOException.class, () -> DistributionNameMapping.read(other, Kind.JAR));
    assertTrue(e.getMessage().endsWith(":4: invalid or conflicting entry [dalrino-cli=my-cli]"), e.getMessage());
  }

  @Test
  void absentFileGivesIdentity() throws IOException {
    // dir has no map file at all, so the mapping is empty rather than an error.
    DistributionNameMapping mapping = DistributionNameMapping.read(dir, Kind.BIN);
    assertTrue(mapping.getNames().isEmpty());
    assertEquals("dalrino-cli", mapping.actualName("dalrino-cli"));
  }

  @Test
  void malformedMapsFailWithFileAndLine() throws IOException {
    String[][] cases = {
        {"format=1\nkind=bin\n", "1", "missing header [prefix]"},
        {"format=2\nkind=bin\nprefix=mysearch\n", "1", "unsupported mapping format"},
        {"format=1\nkind=jar\nprefix=mysearch\n", "2", "unexpected mapping kind"},
        {"format=1\nkind=bin\nprefix=Com1\n", "3", "invalid prefix [Com1]"},
        {"format=1\nkind=bin\nprefix=mysearch-\n", "3", "invalid prefix [mysearch-]"},
        {BIN_HEADER + "dalrino-cli=mysearch-cli\ndalrino-cli=mysearch-cli\n", "5", "duplicate key [dalrino-cli]"},
        {BIN_HEADER + "dalrino-cli=mysearch\\-cli\n", "4", "expected an unescaped key=value"},
        {BIN_HEADER + "dalrino-cli:mysearch-cli\n", "4", "expected an unescaped key=value"},
        {BIN_HEADER + "dalrino-cli=yoursearch-cli\n", "4", "invalid or conflicting entry [dalrino-cli=yoursearch-cli]"},
        {BIN_HEADER + "dalrino-node=mysearch-node\n", "4", "missing target [mysearch-node]"},
        {BIN_HEADER + "dalrino-plugin=mysearch-plugin\n", "4", "both original and renamed files exist [dalrino-plugin]"},
        {BIN_HEADER + "dalrino-cli=mysearch-cli\ndalrino-CLI=mysearch-CLI\n", "5",
            "invalid or conflicting entry [dalrino-CLI=mysearch-CLI]"},
    };
    // n gives each case a folder of its own, since createDirectory fails on an existing folder.
    int n = 0;
    for (String[] c : cases) {
      // Every folder gets the same four files, so the map text alone decides each case;
      // mysearch-node is never created, and dalrino-plugin and mysearch-plugin both exist.
      Path bin = directory("bin" + n++, Kind.BIN, c[0], "mysearch-cli", "mysearch-CLI", "mysearch-plugin", "dalrino-plugin");
      IOException e = assertThrows(IOException.class, () -> DistributionNameMapping.read(bin, Kind.BIN), c[0]);
      // The message must match exactly: the map file's path, then :line: and the text.
      assertEquals(bin.resolve(Kind.BIN.fileName()) + ":" + c[1] + ": " + c[2], e.getMessage());
    }
  }

  /**
   * Creates a fresh folder under dir, an empty file for each name, and the map under
   * kind.fileName(); a name already used in the same test makes createDirectory throw.
   */
  private Path directory(String name, Kind kind, String map, String... files) throws IOException {
    Path directory = Files.createDirectory(dir.resolve(name));
    for (String file : files) {
      Files.createFile(directory.resolve(file));
    }
    Files.writeString(directory.resolve(kind.fileName()), map);
    return directory;
  }
}
