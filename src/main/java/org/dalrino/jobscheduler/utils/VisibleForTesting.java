/*
 * Marker annotation without members; default retention leaves it invisible at runtime.
 */
package org.dalrino.jobscheduler.utils;

public @interface VisibleForTesting {
}
