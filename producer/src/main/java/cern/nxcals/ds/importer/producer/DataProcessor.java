/*
 * Splits a batch of records into sub-batches of at most batchSize, sends each one through the
 * publisher, and completes a single future for the whole batch. That future completes once every
 * sub-batch has succeeded, or as soon as one of them fails. process stores the caller's future in
 * resultMap and the ids of the outstanding sub-batches in subBatchesByDataId, both keyed by the
 * batch id. Publisher callbacks then go through dataBatchProcessed, which shrinks the id set and
 * removes both entries when the set is empty.
 */
package cern.nxcals.ds.importer.producer;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.ds.importer.common.NxcalsPublisher;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DataProcessor {

    private static final Logger log = LoggerFactory.getLogger(DataProcessor.class);

    /**
     * Future returned by process for each incoming batch id; it is removed at the moment it is
     * completed.
     */
    private final Map<Serializable, CompletableFuture<BatchPublicationResult>> resultMap = new ConcurrentHashMap<>();
    /**
     * Ids of the sub-batches still awaiting a successful result, per incoming batch id.
     */
    private final Map<Serializable, Set<Serializable>> subBatchesByDataId = new ConcurrentHashMap<>();
    private final NxcalsPublisher<BatchDataX> publisher;

    @Value("${winccoa.producer.batch.size:1000}")
    private int batchSize;

    public DataProcessor(NxcalsPublisher<BatchDataX> publisher) {
        this.publisher = publisher;
    }

    public CompletableFuture<BatchPublicationResult> process(BatchDataX batch) {
        Serializable dataId = batch.getId();
        log.debug("Processing {} items for batch id: {}", batch.getData().size(), dataId);
        // An empty batch is completed at once with no cause and leaves no entry in either map.
        if (CollectionUtils.isEmpty(batch.getData())) {
            return CompletableFuture.completedFuture(new BatchPublicationResult(dataId, null));
        }
        CompletableFuture<BatchPublicationResult> result = new CompletableFuture<>();
        resultMap.put(dataId, result);
        List<BatchDataX> subBatches = createDataBatches(batch.getData());
        try {
            // Every id is collected before the first send, so a callback that arrives early still
            // sees the full set. For example, 2500 records with batchSize 1000 give three ids.
            Set<Serializable> subBatchIds = ConcurrentHashMap.newKeySet();
            for (BatchDataX subBatch : subBatches) {
                subBatchIds.add(subBatch.getId());
            }
            subBatchesByDataId.put(dataId, subBatchIds);

            for (BatchDataX subBatch : subBatches) {
                // The callback runs on whichever thread completes the send future, which is why
                // dataBatchProcessed is synchronized.
                publisher.send(subBatch).thenAccept(publicationResult -> dataBatchProcessed(dataId, publicationResult));
            }
        } catch (InterruptedException e) {
            log.error("Interrupted exception sending data [{}] sub batches", dataId, e);
            Thread.currentThread().interrupt();
            //Complete the result so that whole processing does not get stuck
            subBatchesByDataId.remove(dataId);
            // Sub-batches that were already sent may still call back later. They find no id set
            // and are ignored.
            resultMap.remove(dataId).complete(new BatchPublicationResult(dataId, e));
        }
        return result;
    }

    private List<BatchDataX> createDataBatches(Collection<ImmutableData> allData) {
        List<BatchDataX> batchList = new ArrayList<>();
        // partition yields consecutive views of batchSize elements each, the last one shorter:
        // 2500 records give 1000, 1000 and 500. Each sub-batch gets a fresh random id, unrelated
        // to the parent id. A batchSize of zero or less makes partition throw.
        for (List<ImmutableData> data : ListUtils.partition(new ArrayList<>(allData), batchSize)) {
            BatchDataX batch = new BatchDataX(UUID.randomUUID(), data);
            batchList.add(batch);
        }
        return batchList;
    }

    /**
     * Synchronized, as results arrive on several handler threads: a success must not find the set
     * emptied by a concurrent failure and complete the batch without its cause.
     */
    private synchronized void dataBatchProcessed(Serializable dataId, BatchPublicationResult result) {
        log.debug("Finishing batch {} with exception [{}] for dataId: {}", result.getBatchId(), result.getCause(), dataId);
        Set<Serializable> batchIds = subBatchesByDataId.get(dataId);
        // The set is missing once the batch has finished or the interrupted path has removed it.
        if (batchIds == null) {
            log.warn("Cannot find sub batches defined for data id: {}", dataId);
            return;
        }

        // A failure clears the set, which ends the batch; later results for the same data id find
        // no set and change nothing.
        if (!batchIds.isEmpty()) {
            if (result.getCause() == null) {
                batchIds.remove(result.getBatchId());
            } else {
                //If a sub batch fails the whole operation is finished with its cause
                batchIds.clear();
            }
        }
        if (batchIds.isEmpty()) {
            log.debug("Finishing all batches for data id [{}]", dataId);
            subBatchesByDataId.remove(dataId);
            CompletableFuture<BatchPublicationResult> handler = resultMap.remove(dataId);
            if (handler != null) {
                // The outcome carries the cause of the result that emptied the set: null when the
                // last success arrives, or the failure's cause otherwise.
                handler.complete(new BatchPublicationResult(dataId, result.getCause()));
            }
        }
    }

    @VisibleForTesting
    void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

}
