/*
 * Decides whether one protection domain is granted one permission; AgentPolicy.check calls it for
 * every caller domain.
 */
package org.dalrino.security.agent.bootstrap;

import java.security.Permission;
import java.security.ProtectionDomain;

/** Decides whether a protection domain is granted a permission. */
public interface PermissionDecider {
  boolean implies(ProtectionDomain domain, Permission permission);
}
