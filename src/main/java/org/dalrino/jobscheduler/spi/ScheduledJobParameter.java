/*
 * Describes one scheduled job: its name, last update and enabled times, schedule and enabled flag,
 * and how it renders itself as an XContent object. Lock duration and jitter are optional per-job
 * overrides that implementations may leave null.
 */
package org.dalrino.jobscheduler.spi;

import java.time.Instant;

import org.dalrino.common.xcontent.ToXContentObject;
import org.dalrino.jobscheduler.spi.schedule.Schedule;

public interface ScheduledJobParameter extends ToXContentObject {

    String getName();

    Instant getLastUpdateTime();

    Instant getEnabledTime();

    Schedule getSchedule();

    boolean isEnabled();

    /**
     * The maximum time a worker can hold a job before the lock lapses, in seconds.
     *
     * @return the job-specific lock duration, or {@code null} by default.
     */
    default Long getLockDurationSeconds() {
        return null;
    }

    /**
     * A per-job jitter value.
     *
     * @return the job-specific jitter, or {@code null} by default.
     */
    default Double getJitter() {
        return null;
    }
}
