/*
 * Checks the registration life cycle of AgentPolicy. Before any policy is registered, every
 * checker lets calls through and exit is allowed. register throws IllegalStateException until
 * markAgentLoaded has been called, then succeeds once and throws on any later call. After that,
 * the deny-all decider makes the file check fail.
 */
package org.dalrino.security.agent.bootstrap;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The registered policy is process-wide; surefire runs this class in a JVM of its own.
 */
class AgentPolicyTest {

  @Test
  void registersOnceAndOnlyAfterTheAgentIsLoaded() {
    // A decider that refuses every permission in every domain.
    PermissionDecider denyAll = (domain, permission) -> false;

    assertTrue(AgentPolicy.canExit(List.of()));
    assertFalse(AgentPolicy.isTrustedFileSystem("file"));
    assertDoesNotThrow(() -> FileAccessChecker.check("delete", new Object[] {"/etc/hosts"}));
    assertDoesNotThrow(() -> SocketAccessChecker.check(new Object[] {new InetSocketAddress("localhost", 9)}));
    assertDoesNotThrow(() -> ExitChecker.check("halt", 1));

    // The refused call must leave no policy registered.
    assertThrows(IllegalStateException.class, () -> AgentPolicy.register(denyAll, Set.of(), List.of()));
    assertFalse(AgentPolicy.isPolicyRegistered());

    AgentPolicy.markAgentLoaded();
    AgentPolicy.register(denyAll, Set.of("jar"), List.of());
    assertTrue(AgentPolicy.isPolicyRegistered());
    // A second register is refused even with an allow-all decider, so the first policy stays in
    // force.
    assertThrows(IllegalStateException.class, () -> AgentPolicy.register((domain, permission) -> true, Set.of(),
        List.of()));
    assertThrows(SecurityException.class, () -> FileAccessChecker.check("delete", new Object[] {"/etc/hosts"}));
  }
}
