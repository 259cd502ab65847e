/*
 * Declares a Plugin subclass that adds nothing beyond a public no-argument constructor.
 */
package org.dalrino.common;

import org.dalrino.plugins.Plugin;

public class DependencyPlugin extends Plugin {

    public DependencyPlugin() {
    }

}
