/*
 * Contract for running a scheduled job, with an optional path that reports completion.
 */
package org.dalrino.jobscheduler.spi;

import org.dalrino.action.ActionListener;

public interface ScheduledJobRunner {

    void runJob(ScheduledJobParameter job, JobExecutionContext context);

    default boolean supportsMigrationDrain() {
        return false;
    }

    /**
     * The default always throws, so only runners that override this can report completion.
     */
    default void runJobWithCompletion(ScheduledJobParameter job, JobExecutionContext context, ActionListener<Void> completion) {
        throw new UnsupportedOperationException("this job runner does not report asynchronous completion");
    }
}
