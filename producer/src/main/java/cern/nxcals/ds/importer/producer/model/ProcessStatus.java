package cern.nxcals.ds.importer.producer.model;

import cern.nxcals.ds.importer.common.model.ProcessState;

import java.time.Instant;

import lombok.Builder;
import lombok.Data;

/**
 * The status of a transfer job for one group. enabled is "Y" or "N"; the duration is in seconds.
 */
@Builder
@Data
public class ProcessStatus {
    private int jobId;
    private int groupId;
    private String hostname;
    private String enabled;
    private ProcessState state;
    private double lastRunDuration;
    private Instant lastStartUtcStamp;
    private Instant nextStartUtcStamp;
}
