/*
 * Defines when a job runs. It computes the next run time and the period around a given instant,
 * checks whether a run falls on a valid time, and exposes an optional delay. Schedules can also be
 * written to a stream and rendered as XContent.
 */
package org.dalrino.jobscheduler.spi.schedule;

import java.time.Duration;
import java.time.Instant;

import org.dalrino.common.collect.Tuple;
import org.dalrino.common.io.stream.Writeable;
import org.dalrino.common.xcontent.ToXContentObject;

public interface Schedule extends Writeable, ToXContentObject {
    /**
     * Key for the delay value, fixed as schedule_delay.
     */
    String DELAY_FIELD = "schedule_delay";

    Instant getNextExecutionTime(Instant time);

    /**
     * Return the next time to execute from now
     * @return next duration to execute
     */
    Duration nextTimeToExecute();

    /**
     * The first element of the tuple contains the time for previous execution time, and
     * second element contains the next execution time.
     *
     * For example, if time is 10:15:30 and schedule is at 10:15:00 every hour,
     * this returns tuple(10:15:00, 11:15:00).
     *
     * @param time time before previous execution.
     * Must be start of the minute or second of the epoch time,
     * depending on schedule's min unit attribute
     * @return tuple of the last execution time and the next.
     */
    Tuple<Instant, Instant> getPeriodStartingAt(Instant time);

    /**
     *
     * Check if job will run at fixed expected time for Interval or not at invalid time for Cron.
     *
     * For example, if time is 10:15:00 and schedule is at 10:15:00 every hour, this returns true.
     * And if schedule is Cron expression at 2am daily, this returns false when run once at 3am by someone.
     *
     * @param time to check
     * Must be start of the minute or second of the epoch time,
     * depending on schedule's min unit attribute
     * @return true if job will run at valid time.
     */
    Boolean runningOnTime(Instant time);

    /**
     * The boxed Long lets an implementation return null.
     */
    Long getDelay();
}
