package cern.nxcals.ds.importer.consumer;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.ds.importer.common.model.BatchDataX;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Splits each batch into single records on a bounded queue. When the queue is full, put blocks,
 * which holds back callers of send until the reader drains.
 */
public class BlockingQueueChannel implements
        Channel<ImmutableData, BatchDataX, BatchRecordDataX> {

    private final BlockingQueue<BatchRecordDataX> queue;

    /**
     * The queue is supplied from outside, for example one already registered with a size gauge.
     */
    public BlockingQueueChannel(BlockingQueue<BatchRecordDataX> queue) {
        this.queue = queue;
    }

    /**
     * ArrayBlockingQueue rejects a size below 1.
     */
    public BlockingQueueChannel(int size) {
        queue = new ArrayBlockingQueue<>(size);
    }
    
    /**
     * Splits the received batch into individual records and puts them in the blocking
     * queue.
     * There is no problem even if another batch is published and "interleaves" to this batch as
     * batch should be processed in whatever moment and thus we only need to keep track 
     * of the independent records
     * The reader is responsible to publish to NXCALS any record as they were all independent information.
     */
    @Override
    public void put(BatchDataX batch) throws InterruptedException {
        // Checked before anything is queued. An empty data list queues nothing.
        Objects.requireNonNull(batch);
        // If interrupted partway, the records already put stay in the queue.
        for (ImmutableData data : batch.getData()) {
            //This will block if there is no more capacity
            queue.put(new BatchRecordDataX(batch.getId(), data));
        }
    }
    

    @Override
    public int drainTo(Collection<? super BatchRecordDataX> collection, int maxElements) {
        // Never blocks. It removes at most maxElements records and returns how many it moved.
        return queue.drainTo(collection, maxElements);
    }
}
