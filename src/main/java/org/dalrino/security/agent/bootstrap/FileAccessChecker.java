/*
 * Maps an intercepted file operation to FilePermission checks on every caller domain. The kind
 * string picks the actions, args[0] is the main path and args[1] is an optional second path. Paths
 * are made absolute and normalized before checking. Nothing is checked when no policy exists, when
 * the first argument is not a Path or String, or for a path on a trusted file system.
 */
package org.dalrino.security.agent.bootstrap;

import java.io.FilePermission;
import java.net.NetPermission;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.Set;

/**
 * Translates file operations into {@link FilePermission} checks against the registered
 * {@link AgentPolicy}.
 *
 * <p>The operation name selects the checked actions; paths on trusted file systems are not
 * checked. A thread-local guard prevents re-entrant checks while a check is running.
 */
public final class FileAccessChecker {
  private static final StackWalker WALKER =
      StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
  /**
   * Per-thread guard. The check itself may touch files, for example while resolving paths, and
   * those nested calls must not be checked again.
   */
  private static final ThreadLocal<Boolean> CHECKING =
      ThreadLocal.withInitial(() -> Boolean.FALSE);

  private FileAccessChecker() {}

  public static void check(String kind, Object[] args) {
    if (!AgentPolicy.isPolicyRegistered() || CHECKING.get()) {
      return;
    }
    Path path = pathAt(args, 0);
    if (path == null) {
      return;
    }
    // The trust test runs before the costly stack walk. A copy or move to an untrusted target goes
    // on, and checkPath then skips only the trusted path.
    Path target = pathAt(args, 1);
    if (isTrusted(path) && isTrusted(target)) {
      return;
    }
    CHECKING.set(Boolean.TRUE);
    try {
      Collection<ProtectionDomain> callers = WALKER.walk(CallerDomains.INSTANCE);
      // A copy reads the source and writes the target. A move writes both, because the source is
      // removed.
      if ("copy".equals(kind)) {
        checkPath(path, "read", callers);
        if (target != null) {
          checkPath(target, "write", callers);
        }
      } else if ("move".equals(kind)) {
        checkPath(path, "write", callers);
        if (target != null) {
          checkPath(target, "write", callers);
        }
      } else if (kind.startsWith("delete")) {
        // Any kind starting with delete goes through this branch. A delete made by the JDK's pipe
        // connector is treated as socket access rather than file deletion.
        if (isJdkPipeCleanup()) {
          AgentPolicy.check(new NetPermission("accessUnixDomainSocket"), callers);
        } else {
          checkPath(path, "delete", callers);
        }
      } else if ("open".equals(kind) || "newByteChannel".equals(kind)) {
        checkOpen(path, args, callers);
      } else if ("read".equals(kind)) {
        checkPath(path, "read", callers);
      } else if ("write".equals(kind) || kind.startsWith("create")) {
        checkPath(path, "write", callers);
      }
    } finally {
      // remove() rather than set(false) clears the thread's entry, so the value falls back to the
      // initial FALSE.
      CHECKING.remove();
    }
  }

  // Deletes issued by the JDK's own loopback pipe connector are checked as socket access.
  private static boolean isJdkPipeCleanup() {
    return WALKER.walk(frames -> frames.anyMatch(frame -> {
      Class<?> caller = frame.getDeclaringClass();
      // The class-loader and module tests make sure the frame comes from the real java.base class
      // and not from an application class that reuses the name.
      return ("sun.nio.ch.PipeImpl$Initializer$LoopbackConnector".equals(caller.getName()))
          && "run".equals(frame.getMethodName())
          && caller.getClassLoader() == null
          && caller.getModule() == Object.class.getModule();
    }));
  }

  private static void checkOpen(Path path, Object[] args, Collection<ProtectionDomain> callers) {
    OpenModes modes = new OpenModes();
    for (int i = 1; i < args.length; i++) {
      collectOpenOptions(args[i], modes);
    }
    // Opening with no options, or only NOFOLLOW_LINKS, is a plain read.
    if (!modes.read && !modes.write) {
      modes.read = true;
    }
    if (modes.read) {
      checkPath(path, "read", callers);
    }
    if (modes.write) {
      checkPath(path, "write", callers);
    }
    if (modes.delete) {
      checkPath(path, "delete", callers);
    }
  }

  /**
   * Options may arrive one by one, as a Set or as an array, nested in any way. Values of any other
   * type are ignored.
   */
  private static void collectOpenOptions(Object value, OpenModes modes) {
    if (value instanceof OpenOption option) {
      applyOpenOption(option, modes);
    } else if (value instanceof Set<?> set) {
      for (Object item : set) {
        collectOpenOptions(item, modes);
      }
    } else if (value instanceof Object[] values) {
      for (Object item : values) {
        collectOpenOptions(item, modes);
      }
    }
  }

  private static void applyOpenOption(OpenOption option, OpenModes modes) {
    if (option == StandardOpenOption.READ) {
      modes.read = true;
    } else if (option == StandardOpenOption.DELETE_ON_CLOSE) {
      modes.delete = true;
    } else if (option != LinkOption.NOFOLLOW_LINKS) {
      modes.write = true;
    }
  }

  private static Path pathAt(Object[] args, int index) {
    if (args == null || args.length <= index) {
      return null;
    }
    Object value = args[index];
    if (value instanceof Path path) {
      // Normalizing removes dot segments before the permission is built. For example, a/../b with
      // /srv as the working directory becomes /srv/b.
      return path.toAbsolutePath().normalize();
    }
    if (value instanceof String string) {
      return Path.of(string).toAbsolutePath().normalize();
    }
    return null;
  }

  // A missing path, such as the absent second path of most kinds, needs no check either.
  private static boolean isTrusted(Path path) {
    return path == null || AgentPolicy.isTrustedFileSystem(path.getFileSystem().provider().getScheme());
  }

  private static void checkPath(Path path, String actions, Collection<ProtectionDomain> callers) {
    if (!isTrusted(path)) {
      AgentPolicy.check(new FilePermission(path.toString(), actions), callers);
    }
  }

  private static final class OpenModes {
    private boolean read;
    private boolean write;
    private boolean delete;
  }
}
