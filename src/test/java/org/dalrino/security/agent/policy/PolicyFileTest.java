/*
 * Tests PolicyFile, which parses Java policy-file syntax from a Path or a URL into a flat list of
 * entries, one per permission. ${...} is expanded from the given map first and from system
 * properties otherwise. The tests also cover implies and permissionsFor by code base, and check
 * that each parse error names the source URL and line.
 */
package org.dalrino.security.agent.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.net.SocketPermission;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.PropertyPermission;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PolicyFileTest {
  /**
   * Six permissions: three in a grant for all code and three under the plugin code base. Both
   * comment styles appear, including one spanning two lines, and the last name holds escaped
   * quote, backslash and tab.
   */
  private static final String POLICY = """
      // everyone may read the data folder
      grant {
        permission java.io.FilePermission "${data}${/}-", "read";
        permission java.util.PropertyPermission "${java.io.tmpdir}", "read"; /* system property */
        permission java.lang.reflect.ReflectPermission "suppressAccessChecks";
      };
      /* the plugin
         folder */
      grant codeBase "file:/opt/plugins/-" {
        permission java.net.SocketPermission "localhost:9200", "connect";
        permission java.security.AllPermission;
        permission java.lang.reflect.ReflectPermission "a\\"b\\\\c\\td";
      };
      """;

  @TempDir
  Path dir;

  @Test
  void parsesFromPathAndUrl() throws IOException {
    Path file = write(POLICY);
    Map<String, String> properties = Map.of("data", "/srv/data");
    for (PolicyFile policy : List.of(PolicyFile.parse(file, properties),
        PolicyFile.parse(file.toUri().toURL(), properties))) {
      List<PolicyEntry> entries = policy.entries();
      // One entry per permission, across both grants.
      assertEquals(6, entries.size());
      PolicyEntry first = entries.get(0);
      assertNull(first.codeBase());
      assertEquals("java.io.FilePermission", first.type());
      // ${/} expands to File.separator.
      assertEquals("/srv/data" + File.separator + "-", first.name());
      assertEquals("read", first.actions());
      assertFalse(first.skipped());
      // java.io.tmpdir is not in the map, so its value comes from system properties.
      assertEquals(System.getProperty("java.io.tmpdir"), entries.get(1).name());
      assertEquals("file:/opt/plugins/-", entries.get(3).codeBase());
      // AllPermission is written without a name, so its name is null.
      assertNull(entries.get(4).name());
      // This ReflectPermission entry stays in the list but is marked skipped, and its type appears
      // in skippedPermissionTypes.
      assertTrue(entries.get(5).skipped());
      // The escapes decode to a quote, a backslash and a tab.
      assertEquals("a\"b\\c\td", entries.get(5).name());
      assertEquals(Set.of("java.lang.reflect.ReflectPermission"), policy.skippedPermissionTypes());
    }
  }

  @Test
  void impliesByCodeBase() throws IOException {
    PolicyFile policy = PolicyFile.parse(write(POLICY), Map.of("data", "/srv/data"));
    // The plugin jar lies under /opt/plugins/, so the codeBase grant with "-" applies to it but
    // not to other.
    ProtectionDomain plugin = domain("file:/opt/plugins/analysis/analysis.jar");
    ProtectionDomain other = domain("file:/opt/other.jar");
    FilePermission readData = new FilePermission("/srv/data/index", "read");
    FilePermission writeData = new FilePermission("/srv/data/index", "write");

    // Everyone may read under /srv/data; write comes only through the plugin's AllPermission.
    assertTrue(policy.implies(other, readData));
    assertFalse(policy.implies(other, writeData));
    assertTrue(policy.implies(plugin, writeData));
    // A null domain gets only the grant without a codeBase.
    assertTrue(policy.implies(null, readData));
    assertFalse(policy.implies(null, writeData));

    // permissionsFor joins every grant that applies to the domain, here both.
    PermissionCollection granted = policy.permissionsFor(plugin);
    assertTrue(granted.implies(new AllPermission()));
    assertTrue(granted.implies(new PropertyPermission(System.getProperty("java.io.tmpdir"), "read")));
    // The socket grant belongs to the plugin code base only.
    assertFalse(policy.permissionsFor(other).implies(new SocketPermission("localhost:9200", "connect")));
  }

  @Test
  void propertiesFromTheMapShadowSystemProperties() throws IOException {
    // The map's user.home shadows the system property of the same name.
    PolicyFile policy = PolicyFile.parse(write("grant { permission java.io.FilePermission \"${user.home}\", \"read\"; };"),
        Map.of("user.home", "/home/search"));
    assertEquals("/home/search", policy.entries().get(0).name());
  }

  @Test
  void errorsNameSourceAndLine() throws IOException {
    String[][] cases = {
        {"grant {\n  permission com.example.Unknown \"x\";\n};", "2", "unsupported permission type [com.example.Unknown]"},
        {"grant {\n  permission java.io.FilePermission \"${nowhere.at.all}\", \"read\";\n};", "2",
            "missing policy property [nowhere.at.all]"},
        {"grant {\n\n  permission java.io.FilePermission;\n};", "3", "requires a name"},
        {"grant {\n  permission java.util.PropertyPermission \"a\";\n};", "2", "requires actions"},
        {"grant signedBy \"me\" {\n};", "1", "only an optional codeBase grant clause is supported"},
        {"grant {\n  permission java.io.FilePermission \"/a\", \"read\"\n};", "3", "expected [;], found [}]"},
        {"grant {\n  permission java.io.FilePermission \"/tmp\n", "2", "unterminated string"},
        {"grant {\n};\n/* open", "3", "unterminated comment"},
        {"\ngrant codeBase \"relative/path\" {\n};", "2", "invalid codeBase [relative/path]"},
    };
    for (String[] c : cases) {
      Path file = write(c[0]);
      PolicyParseException e = assertThrows(PolicyParseException.class, () -> PolicyFile.parse(file, Map.of()));
      // Errors begin with the source URL in external form, then :line: and the text.
      String expected = file.toUri().toURL().toExternalForm() + ":" + c[1] + ": ";
      assertTrue(e.getMessage().startsWith(expected) && e.getMessage().contains(c[2]), e.getMessage());
    }
  }

  /**
   * Each call writes a new uniquely named temporary file under dir.
   */
  private Path write(String text) throws IOException {
    return Files.writeString(Files.createTempFile(dir, "test", ".policy"), text);
  }

  private static ProtectionDomain domain(String location) throws IOException {
    // No certificates and no static permissions, so only the policy decides what the domain may
    // do.
    return new ProtectionDomain(new CodeSource(new URL(location), (Certificate[]) null), null);
  }
}
