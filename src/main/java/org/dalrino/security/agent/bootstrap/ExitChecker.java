/*
 * Rejects an exit or halt request, identified by method and status, when no class on the current
 * stack matches an allowed exit pattern.
 */
package org.dalrino.security.agent.bootstrap;

import java.util.Collection;

/**
 * Rejects an exit request with a {@link SecurityException} unless a class on the call chain
 * matches one of the configured exit class patterns.
 */
public final class ExitChecker {
  private static final StackWalker WALKER =
      StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

  private ExitChecker() {}

  public static void check(String method, int status) {
    // No policy means every exit is allowed, so the stack walk is skipped.
    if (!AgentPolicy.isPolicyRegistered()) {
      return;
    }
    Collection<Class<?>> callers = WALKER.walk(CallerClasses.INSTANCE);
    if (!AgentPolicy.canExit(callers)) {
      throw new SecurityException(method + "(" + status + ") is not allowed for the current call chain");
    }
  }
}
