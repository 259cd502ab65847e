/*
 * The privileged boundary of the agent's checks: CallerDomains ends its stack walk at a frame of
 * doPrivileged or doPrivilegedChecked, so only the action and the code it calls are checked, not
 * the code that called into the block. Both methods run the action on the calling thread and
 * return its result.
 */
package org.dalrino.security.agent.bootstrap;

import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;

/**
 * Runs actions behind the privileged boundary that the agent's checkers stop at.
 */
public final class PrivilegedActions {

  private PrivilegedActions() {}

  public static <T> T doPrivileged(PrivilegedAction<T> action) {
    return action.run();
  }

  /**
   * Exceptions thrown by the action pass through unchanged.
   */
  public static <T> T doPrivilegedChecked(PrivilegedExceptionAction<T> action) throws Exception {
    return action.run();
  }
}
