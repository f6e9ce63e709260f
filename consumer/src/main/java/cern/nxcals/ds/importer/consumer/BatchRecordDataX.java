/*
 * Wraps one ImmutableData record together with the id of the batch it came from.
 */
package cern.nxcals.ds.importer.consumer;

import cern.cmw.datax.ImmutableData;

import java.io.Serializable;

public class BatchRecordDataX extends BatchRecord<ImmutableData> {
    public BatchRecordDataX(Serializable batchId, ImmutableData data) {
        super(batchId, data);
    }
}
