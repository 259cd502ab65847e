/*
 * Turns a stack walk into the set of protection domains that must all be granted a permission, in
 * the order they are first met. The walk starts at the newest frame and stops at the first
 * doPrivileged call. Code that calls into such a block is therefore not checked.
 */
package org.dalrino.security.agent.bootstrap;

import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Collects the protection domains of the callers on a stack walk, stopping at the nearest
 * privileged boundary.
 *
 * <p>Frames whose protection domain has no code source or location, or whose code comes from the
 * {@code jrt} runtime image, are skipped.
 */
public final class CallerDomains implements Function<Stream<StackWalker.StackFrame>, Collection<ProtectionDomain>> {
  public static final CallerDomains INSTANCE = new CallerDomains();
  private static final Set<String> PRIVILEGED_CLASSES =
      Set.of(
          "java.security.AccessController",
          PrivilegedActions.class.getName());

  private CallerDomains() {}

  @Override
  public Collection<ProtectionDomain> apply(Stream<StackWalker.StackFrame> frames) {
    // takeWhile drops the boundary frame and everything older. For a stack check, doPrivileged,
    // lib and app, only the domains of check and doPrivileged's action are kept, not lib or app.
    return frames.takeWhile(frame -> !isPrivilegedBoundary(frame))
        .map(StackWalker.StackFrame::getDeclaringClass)
        .map(Class::getProtectionDomain)
        .filter(CallerDomains::isApplicationDomain)
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  private static boolean isPrivilegedBoundary(StackWalker.StackFrame frame) {
    String method = frame.getMethodName();
    // Both the class name and the method name must match, so other methods on these classes do not
    // end the walk.
    return PRIVILEGED_CLASSES.contains(frame.getClassName())
        && ("doPrivileged".equals(method) || "doPrivilegedChecked".equals(method));
  }

  private static boolean isApplicationDomain(ProtectionDomain domain) {
    CodeSource source = domain.getCodeSource();
    // Domains without a location cannot be matched by location, and jrt code is the runtime
    // itself, so both are left out of the caller set.
    return source != null && source.getLocation() != null && !"jrt".equals(source.getLocation().getProtocol());
  }
}
