/*
 * Holds the single process-wide permission policy that the agent's checkers consult. A policy can
 * be registered only after markAgentLoaded has been called, and only once. Until then every query
 * answers permissively: isTrustedFileSystem returns false, canExit returns true and check does
 * nothing. After registration the State is fixed and is read without locking, because it is
 * published through an atomic reference and its fields are final.
 */
package org.dalrino.security.agent.bootstrap;

import java.security.Permission;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Registry for the agent's permission policy.
 *
 * <p>The agent must be marked as loaded before a policy can be registered, and a policy can only
 * be registered once.
 */
public final class AgentPolicy {
  /**
   * One-way flag: nothing in this class ever clears it, and register refuses to run until it is
   * set.
   */
  private static final AtomicBoolean AGENT_LOADED = new AtomicBoolean();
  /**
   * Stays null until register succeeds and is never replaced afterwards, so readers see either no
   * policy or a complete State.
   */
  private static final AtomicReference<State> STATE = new AtomicReference<>();

  private AgentPolicy() {}

  public static void markAgentLoaded() {
    AGENT_LOADED.set(true);
  }

  public static boolean isAgentLoaded() {
    return AGENT_LOADED.get();
  }

  public static boolean isPolicyRegistered() {
    return STATE.get() != null;
  }

  public static void register(
      PermissionDecider decider,
      Set<String> trustedFileSystems,
      Collection<String> exitClassPatterns) {
    Objects.requireNonNull(decider, "decider");
    if (!isAgentLoaded()) {
      throw new IllegalStateException("security agent has not been loaded");
    }
    // State is built before the compareAndSet, so a bad exit pattern makes Pattern.compile throw
    // and leaves nothing registered.
    State state = new State(decider, trustedFileSystems, exitClassPatterns);
    // compareAndSet makes a second or concurrent registration fail while the first one is kept.
    if (!STATE.compareAndSet(null, state)) {
      throw new IllegalStateException("security agent policy has already been registered");
    }
  }

  public static boolean isTrustedFileSystem(String scheme) {
    State state = STATE.get();
    return state != null && state.trustedFileSystems.contains(scheme);
  }

  /**
   * A name must match a pattern in full, not just contain it. For example, the pattern
   * "org\\.app\\..*" allows a caller named org.app.Main. An empty caller list or an empty pattern
   * set returns false once a policy exists.
   */
  public static boolean canExit(Collection<Class<?>> callers) {
    State state = STATE.get();
    if (state == null) {
      return true;
    }
    for (Class<?> caller : callers) {
      for (Pattern pattern : state.exitClassPatterns) {
        if (pattern.matcher(caller.getName()).matches()) {
          return true;
        }
      }
    }
    return false;
  }

  static PermissionDecider decider() {
    State state = STATE.get();
    return state == null ? null : state.decider;
  }

  /**
   * Every caller domain must be granted the permission, and the first refusal throws. An empty
   * caller collection passes.
   */
  public static void check(Permission permission, Collection<ProtectionDomain> callers) {
    PermissionDecider decider = decider();
    if (decider == null) {
      return;
    }
    for (ProtectionDomain domain : callers) {
      if (!decider.implies(domain, permission)) {
        throw new SecurityException(
            "permission denied [" + permission + "] for [" + domain + "]");
      }
    }
  }

  private static final class State {
    private final PermissionDecider decider;
    private final Set<String> trustedFileSystems;
    private final Set<Pattern> exitClassPatterns;

    private State(
        PermissionDecider decider,
        Set<String> trustedFileSystems,
        Collection<String> exitClassPatterns) {
      this.decider = decider;
      // Both inputs are copied into unmodifiable sets, so later changes to the caller's
      // collections do not alter the policy.
      this.trustedFileSystems = Collections.unmodifiableSet(new HashSet<>(trustedFileSystems));
      this.exitClassPatterns =
          Collections.unmodifiableSet(exitClassPatterns.stream().map(Pattern::compile).collect(Collectors.toSet()));
    }
  }
}
