package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl;

import java.time.Duration;
import java.time.Instant;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Reads the archived data of a metadata entry and stores what has been published.
 */
public interface BatchDAO {

    /**
     * Reads the data of the metadata's table with from &lt; stamp &lt;= to. A failed read gives a batch
     * in error with no data.
     */
    Batch getBatchFor(Metadata metadata, Instant from, Instant to);

    /**
     * Stores the published batches with their audit, the variables' stamps and statuses and the
     * metadata's new stamp, in one transaction.
     */
    void updateBatchInfo(PublicationStatusManagerImpl.PublicationStatus status);

    /**
     * The data read for one time window.
     */
    @Getter
    class Batch {
        private final Metadata metadata;
        private final Instant from;
        private final PublicationTime publicationTime;
        private final BatchData<VariableData> batchData;
        private final Duration queryTime;
        @Getter(AccessLevel.NONE)
        private final boolean error;
        @Setter
        private Instant logStartTime;
        @Setter
        private Instant logEndTime;

        public Batch(Metadata metadata, Instant from, Instant until, BatchData<VariableData> batchData,
                     Duration queryTime, boolean error) {
            this.metadata = metadata;
            this.from = from;
            this.publicationTime = new PublicationTime(until);
            this.batchData = batchData;
            this.queryTime = queryTime;
            this.error = error;
        }

        public boolean inError() {
            return error;
        }
    }

    /**
     * The end of a published time window and whether its publication is done. Ordered and equal by
     * until alone, as the done flag changes while it sits in sets.
     */
    @ToString
    @EqualsAndHashCode(of = "until")
    class PublicationTime implements Comparable<PublicationTime> {
        @Getter
        private final Instant until;
        private volatile boolean done;

        public PublicationTime(Instant until) {
            this.until = until;
        }

        public void done() {
            done = true;
        }

        public boolean isDone() {
            return done;
        }

        @Override
        public int compareTo(PublicationTime other) {
            return until.compareTo(other.until);
        }
    }
}
