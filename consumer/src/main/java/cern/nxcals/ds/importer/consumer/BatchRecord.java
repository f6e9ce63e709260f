/*
 * Holds one item of data together with the serializable identifier of the batch it belongs to;
 * both are fixed at construction, and toString shows both.
 */
package cern.nxcals.ds.importer.consumer;

import java.io.Serializable;

public class BatchRecord<T> {
    private final Serializable batchId;
    private final T data;

    public BatchRecord(Serializable batchId, T data) {
        this.batchId = batchId;
        this.data = data;
    }

    public Serializable getBatchId() {
        return batchId;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "BatchRecord(batchId=" + batchId + ", data=" + data + ")";
    }
}
