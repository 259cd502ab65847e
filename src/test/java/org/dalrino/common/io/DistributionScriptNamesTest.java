/*
 * Tests that DistributionScriptNames shows a launcher's installed name from the bin map under a
 * given home, or under the home named by the es.path.home system property. Any fault, whether a
 * bad map or an unusable home, yields the logical name with a command-naming-unavailable note
 * instead of an exception.
 */
package org.dalrino.common.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DistributionScriptNamesTest {

  @TempDir
  Path home;

  @Test
  void displaysInstalledName() throws IOException {
    Path bin = Files.createDirectory(home.resolve("bin"));
    // The POSIX attribute makes this test depend on a file system that supports POSIX permissions.
    Files.createFile(bin.resolve("mysearch-cli"), PosixFilePermissions.asFileAttribute(
        PosixFilePermissions.fromString("rwxr-xr-x")));
    Files.writeString(bin.resolve("bin-name-map.properties"), "format=1\nkind=bin\nprefix=mysearch\ndalrino-cli=mysearch-cli\n");

    assertEquals("mysearch-cli", DistributionScriptNames.display(home, "dalrino-cli"));
    // The property is set only around this call and cleared in finally, so later assertions and
    // tests see no home.
    System.setProperty("es.path.home", home.toString());
    try {
      assertEquals("mysearch-cli", DistributionScriptNames.displayFromSystemHome("dalrino-cli"));
    } finally {
      System.clearProperty("es.path.home");
    }
    // With no home property, the logical name comes back as is.
    assertEquals("dalrino-cli", DistributionScriptNames.displayFromSystemHome("dalrino-cli"));
  }

  @Test
  void marksFallbackOnAnyFault() throws IOException {
    Path bin = Files.createDirectory(home.resolve("bin"));
    // The map stops after format, so reading fails on the missing kind header and display appends
    // that message.
    Files.writeString(bin.resolve("bin-name-map.properties"), "format=1\n");
    String shown = DistributionScriptNames.display(home, "dalrino-cli");
    assertTrue(shown.startsWith("dalrino-cli (command naming unavailable: ") && shown.endsWith("missing header [kind])"),
        shown);

    // A NUL character is rejected in paths, and the failure still becomes a marked fallback.
    System.setProperty("es.path.home", "bad\0path");
    try {
      assertTrue(DistributionScriptNames.displayFromSystemHome("dalrino").startsWith(
          "dalrino (command naming unavailable: "));
    } finally {
      System.clearProperty("es.path.home");
    }
  }
}
