/*
 * Callback contract through which the data producer reports processing start, finish and shutdown,
 * and a process's first scheduled start.
 */
package cern.nxcals.ds.importer.producer.listener;

import java.time.Instant;

/**
 * Interface for receiving events from data producer.
 */
public interface DataProducerListener {
    void onProcessingStart(ProcessInfo processInfo);

    void onProcessingFinish(ProcessInfo processInfo);

    void onShutdown(ProcessInfo processInfo);

    void onInitialProcessingScheduled(ProcessInfo processInfo, Instant startUtcStamp);
}
