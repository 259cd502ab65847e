/*
 * Checks a connect target against every caller domain. An InetSocketAddress becomes a
 * connect,resolve SocketPermission for host:port, a Unix domain socket address becomes a
 * NetPermission, and any other address type is not checked. A per-thread guard skips nested checks
 * made while this one runs.
 */
package org.dalrino.security.agent.bootstrap;

import java.net.InetSocketAddress;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.net.UnixDomainSocketAddress;
import java.security.Permission;
import java.security.ProtectionDomain;
import java.util.Collection;

/**
 * Translates a connect target address into a {@link SocketPermission} check with the
 * {@code connect,resolve} actions, or a Unix domain socket access check.
 */
public final class SocketAccessChecker {
  private static final StackWalker WALKER =
      StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
  private static final ThreadLocal<Boolean> CHECKING =
      ThreadLocal.withInitial(() -> Boolean.FALSE);

  private SocketAccessChecker() {}

  public static void check(Object[] args) {
    if (!AgentPolicy.isPolicyRegistered() || CHECKING.get() || args == null || args.length == 0) {
      return;
    }
    Object target = args[0];
    Permission permission;
    if (target instanceof InetSocketAddress address) {
      // getHostString returns the hostname or literal address as given, without a reverse lookup.
      String host = address.getHostString();
      // IPv6 literals must be bracketed in a SocketPermission name
      if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
        // For example, ::1 on port 8080 becomes [::1]:8080. An address that is already bracketed
        // is left as it is.
        host = "[" + host + "]";
      }
      // The action list grants both connecting and resolving the host name.
      permission = new SocketPermission(host + ":" + address.getPort(), "connect,resolve");
    } else if (target instanceof UnixDomainSocketAddress) {
      permission = new NetPermission("accessUnixDomainSocket");
    } else {
      return;
    }
    // The guard is set only after the target is known to need a check, so the early returns leave
    // it untouched.
    CHECKING.set(Boolean.TRUE);
    try {
      Collection<ProtectionDomain> callers = WALKER.walk(CallerDomains.INSTANCE);
      AgentPolicy.check(permission, callers);
    } finally {
      CHECKING.remove();
    }
  }
}
