/*
 * Turns a stack walk into the distinct declaring classes of its frames. A LinkedHashSet keeps the
 * first occurrence of each class, so recursion or repeated frames collapse to one entry and the
 * order runs from the most recent caller outward. The walker passed in must retain class
 * references, or getDeclaringClass throws.
 */
package org.dalrino.security.agent.bootstrap;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Collects the distinct caller classes of a stack walk, in stack order.
 */
public final class CallerClasses implements Function<Stream<StackWalker.StackFrame>, Collection<Class<?>>> {
  public static final CallerClasses INSTANCE = new CallerClasses();

  private CallerClasses() {}

  @Override
  public Collection<Class<?>> apply(Stream<StackWalker.StackFrame> frames) {
    return frames
        .map(StackWalker.StackFrame::getDeclaringClass)
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }
}
