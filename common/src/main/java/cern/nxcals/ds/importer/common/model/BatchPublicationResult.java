package cern.nxcals.ds.importer.common.model;

import java.io.Serializable;

/**
 * The outcome of a batch publication. A null cause means success.
 */
public class BatchPublicationResult {
    private final Serializable batchId;
    private final Throwable cause;

    public BatchPublicationResult(Serializable batchId, Throwable cause) {
        this.batchId = batchId;
        this.cause = cause;
    }

    public Serializable getBatchId() {
        return batchId;
    }

    public Throwable getCause() {
        return cause;
    }
}
