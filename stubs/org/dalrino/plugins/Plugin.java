/*
 * Stand-in for the search server engine's plugin base class. The engine is not rebuilt here, so
 * this holds nothing: it only lets DependencyPlugin be compiled and loaded as a Plugin.
 */
package org.dalrino.plugins;

public abstract class Plugin {
}
