/*
 * Turns a job document, read with its id and version, into a job parameter.
 */
package org.dalrino.jobscheduler.spi;

import java.io.IOException;

import org.dalrino.common.xcontent.XContentParser;

public interface ScheduledJobParser {
    ScheduledJobParameter parse(XContentParser xcp, String id, JobDocVersion jobDocVersion) throws IOException;
}
