/*
 * Plugin contract giving a job type, its index, and the runner and parser for its jobs.
 */
package org.dalrino.jobscheduler.spi;

import org.dalrino.jobscheduler.spi.utils.LockService;

public interface JobSchedulerExtension {
    default void setMigrationLockService(LockService lockService) {}

    String getJobType();

    String getJobIndex();

    ScheduledJobRunner getJobRunner();

    ScheduledJobParser getJobParser();
}
