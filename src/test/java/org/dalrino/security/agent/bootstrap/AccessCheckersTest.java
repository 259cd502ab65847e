/*
 * Drives FileAccessChecker, SocketAccessChecker and ExitChecker against the one policy registered
 * in @BeforeAll. Most checks go through privilegedCheck or PrivilegedActions.doPrivileged, so the
 * stack up to the boundary holds only granted code. Each case asserts SecurityException or its
 * absence. The cases cover the privileged boundaries, the file actions each operation needs, path
 * normalisation, jar paths, socket targets and exit callers.
 */
package org.dalrino.security.agent.bootstrap;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.UnixDomainSocketAddress;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dalrino.security.agent.policy.PolicyFile;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Registers a policy file that grants the library all permissions and this test code a few, while
 * the test framework's classes that call the tests are granted nothing. Checks made directly by a
 * test therefore fail, and checks made behind a privileged boundary see only the library and this
 * class. The policy is process-wide; surefire runs this class in a JVM of its own.
 */
class AccessCheckersTest {
  /**
   * The library's code base gets AllPermission. This test code gets read under readable, read and
   * write under writable, only delete under deletable, read of pom.xml in the working directory,
   * and two connect targets.
   */
  private static final String POLICY = """
      grant codeBase "${library}" {
        permission java.security.AllPermission;
      };
      grant codeBase "${tests}" {
        permission java.io.FilePermission "${dir}${/}readable${/}-", "read";
        permission java.io.FilePermission "${dir}${/}writable${/}-", "read,write";
        permission java.io.FilePermission "${dir}${/}deletable${/}-", "delete";
        permission java.io.FilePermission "${user.dir}${/}pom.xml", "read";
        permission java.net.SocketPermission "localhost:9200", "connect,resolve";
        permission java.net.SocketPermission "[::1]:9300", "connect,resolve";
      };
      """;

  @TempDir
  static Path dir;

  @BeforeAll
  static void registerPolicy() throws Exception {
    Path file = dir.resolve("test.policy");
    Files.writeString(file, POLICY);
    PolicyFile policy = PolicyFile.parse(file, Map.of(
        "library", location(AgentPolicy.class),
        "tests", location(AccessCheckersTest.class),
        "dir", dir.toString()));
    // register refuses until the agent is marked as loaded.
    AgentPolicy.markAgentLoaded();
    // Paths of jar file systems pass unchecked, and exit is allowed only for callers whose class
    // name matches one of the two patterns in full.
    AgentPolicy.register(policy, Set.of("jar"), List.of("java\\.lang\\.String", ".*AccessCheckersTest\\$Launcher"));
  }

  @Test
  void everyCallerUpToThePrivilegedBoundaryMustBeGranted() {
    Object[] read = {dir.resolve("readable/a")};
    // Called directly, the test framework's ungranted frames are on the stack, so this is refused.
    assertThrows(SecurityException.class, () -> FileAccessChecker.check("read", read));
    assertDoesNotThrow(() -> PrivilegedActions.doPrivileged(() -> {
      FileAccessChecker.check("read", read);
      return null;
    }));
    assertDoesNotThrow(() -> PrivilegedActions.doPrivilegedChecked(() -> {
      FileAccessChecker.check("read", read);
      return null;
    }));
    // AccessController.doPrivileged also acts as a boundary; the suppression silences its removal
    // warning.
    @SuppressWarnings("removal")
    Executable throughAccessController = () -> AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      FileAccessChecker.check("read", read);
      return null;
    });
    assertDoesNotThrow(throughAccessController);
  }

  @Test
  void fileOperationsMapToActions() {
    Path readable = dir.resolve("readable/a");
    Path writable = dir.resolve("writable/a");
    Path deletable = dir.resolve("deletable/a");

    // A copy needs read on the source and write on the target, so writable to readable fails
    // because readable has no write.
    allowed("copy", readable, writable);
    refused("copy", writable, readable);
    allowed("move", writable, dir.resolve("writable/b"));
    // Moving out of readable is refused, so a move needs more than read on its source.
    refused("move", readable, writable);
    allowed("delete", deletable);
    // writable grants read and write but not delete, so even deleteIfExists is refused.
    refused("deleteIfExists", writable);
    allowed("open", readable);
    // Without write options, open is a read, and a link option does not change that.
    allowed("open", readable, LinkOption.NOFOLLOW_LINKS);
    refused("open", readable, StandardOpenOption.WRITE);
    allowed("newByteChannel", readable, Set.of(StandardOpenOption.READ));
    refused("newByteChannel", readable, Set.of(StandardOpenOption.APPEND));
    // DELETE_ON_CLOSE adds delete, which writable lacks, even though READ is granted.
    refused("open", writable, new Object[] {StandardOpenOption.READ, StandardOpenOption.DELETE_ON_CLOSE});
    allowed("read", readable);
    // deletable grants only delete, so read is refused there.
    refused("read", deletable);
    allowed("write", writable);
    allowed("createDirectories", writable);
    // Creating a file needs write, which readable lacks.
    refused("createFile", readable);
  }

  @Test
  void filePathsAreMadeAbsoluteAndNormalised() throws Exception {
    // The relative name is resolved against the working directory, so it matches the
    // ${user.dir}${/}pom.xml grant.
    allowed("read", "pom.xml");
    // ".." is removed before checking: this path is readable/a, so write is refused, while the
    // next path is writable/a and is allowed.
    refused("write", dir + "/writable/../readable/a");
    allowed("write", dir.resolve("readable/../writable/a").toString());
    // create=true makes the zip file if it is missing; try-with-resources closes the file system.
    try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + dir.resolve("t.zip").toUri()),
        Map.of("create", "true"))) {
      // The check runs directly, outside any boundary, yet passes, because jar was registered as a
      // scheme that goes unchecked.
      assertDoesNotThrow(() -> FileAccessChecker.check("delete", new Object[] {zip.getPath("/a")}));
      // The target on the default file system is still checked, so copying into readable fails
      // while moving into writable passes.
      refused("copy", zip.getPath("/a"), dir.resolve("readable/b"));
      allowed("move", zip.getPath("/a"), dir.resolve("writable/b"));
    }
  }

  @Test
  void socketTargetsAreCheckedAsConnectResolve() {
    // createUnresolved does no name lookup.
    Object[] granted = {InetSocketAddress.createUnresolved("localhost", 9200)};
    assertThrows(SecurityException.class, () -> SocketAccessChecker.check(granted));
    assertDoesNotThrow(() -> PrivilegedActions.doPrivileged(() -> {
      SocketAccessChecker.check(granted);
      // "::1" matches the [::1]:9300 grant; a non-address argument does not cause a refusal.
      SocketAccessChecker.check(new Object[] {InetSocketAddress.createUnresolved("::1", 9300)});
      SocketAccessChecker.check(new Object[] {"not an address"});
      return null;
    }));
    // Port 9201 is not granted, and a Unix domain socket address is refused too.
    for (Object target : List.of(InetSocketAddress.createUnresolved("localhost", 9201),
        UnixDomainSocketAddress.of(dir.resolve("sock")))) {
      assertThrows(SecurityException.class, () -> PrivilegedActions.doPrivileged(() -> {
        SocketAccessChecker.check(new Object[] {target});
        return null;
      }));
    }
  }

  @Test
  void exitNeedsACallerMatchingAPatternInFull() {
    // The test framework's frames match no exit pattern, so a direct check is refused.
    assertThrows(SecurityException.class, () -> ExitChecker.check("exit", 1));
    assertDoesNotThrow(Launcher::exit);
    assertTrue(AgentPolicy.canExit(List.of(String.class)));
    // java.lang.StringBuilder begins with java.lang.String but is refused, because a pattern must
    // match the whole name.
    assertFalse(AgentPolicy.canExit(List.of(StringBuilder.class)));
  }

  /**
   * Its binary name ends in AccessCheckersTest$Launcher, which the second exit pattern matches.
   */
  private static final class Launcher {
    static void exit() {
      ExitChecker.check("exit", 0);
    }
  }

  private static void allowed(String kind, Object... args) {
    assertDoesNotThrow(() -> privilegedCheck(kind, args), kind);
  }

  private static void refused(String kind, Object... args) {
    assertThrows(SecurityException.class, () -> privilegedCheck(kind, args), kind);
  }

  /**
   * Runs the file check inside the boundary, so only the library and this class are on the checked
   * stack.
   */
  private static void privilegedCheck(String kind, Object[] args) {
    PrivilegedActions.doPrivileged(() -> {
      FileAccessChecker.check(kind, args);
      return null;
    });
  }

  /**
   * Appending "-" makes the grant cover everything beneath the code source location, for example a
   * classes folder URL ending in / becomes .../classes/-.
   */
  private static String location(Class<?> type) {
    return type.getProtectionDomain().getCodeSource().getLocation() + "-";
  }
}
