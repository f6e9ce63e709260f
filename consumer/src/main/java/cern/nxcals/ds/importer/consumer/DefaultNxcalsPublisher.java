package cern.nxcals.ds.importer.consumer;

import cern.cmw.datax.EntryType;
import cern.cmw.datax.ImmutableData;
import cern.nxcals.client.IllegalRecordRuntimeException;
import cern.nxcals.client.Publisher;
import cern.nxcals.ds.importer.common.NxcalsPublisher;
import cern.nxcals.ds.importer.common.Utils;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * The publisher that accepts incoming batches and publish them to NXCALS in a dedicated thread.
 */
@Component
public class DefaultNxcalsPublisher implements NxcalsPublisher<BatchDataX> {
    private static final Logger log = LoggerFactory.getLogger(DefaultNxcalsPublisher.class);

    /**
     * Both maps are keyed by batch id. An entry lives from send until the batch succeeds or fails,
     * or until its send is interrupted.
     */
    private final Map<Serializable, CompletableFuture<BatchPublicationResult>> batchTasks = new ConcurrentHashMap<>();
    /**
     * Counts the records of each batch still waiting for a successful publish.
     */
    private final Map<Serializable, AtomicInteger> batchRecordsToProcess = new ConcurrentHashMap<>();
    
    /**
     * A single thread, so drains never overlap.
     */
    private final ScheduledExecutorService channelReader = 
            Executors.newScheduledThreadPool(1, Utils.createThreadFactory("channelReader-%d"));

    private final Publisher<ImmutableData> nxcalsPublisher;
    private final Channel<ImmutableData, BatchDataX, BatchRecordDataX> channel;
    private final Supplier<Integer> drainSizeSupplier;
    private final Executor nxcalsExecutor;
    private final Executor ingestionHandler;
    private final PublisherStatsCollector statsCollector;

    public DefaultNxcalsPublisher(Channel<ImmutableData, BatchDataX, BatchRecordDataX> channel,
                                  Publisher<ImmutableData> nxcalsPublisher,
                                  @Qualifier("nxcalsExecutorQueueRemainingSizeSupplier") 
                                  Supplier<Integer> drainSizeSupplier,
                                  @Qualifier("nxcalsExecutor") Executor nxcalsExecutor,
                                  @Qualifier("nxcalsHandler") Executor ingestionHandler,
                                  PublisherStatsCollector statsCollector) {
        this.nxcalsPublisher = Objects.requireNonNull(nxcalsPublisher);
        this.channel = Objects.requireNonNull(channel);
        this.drainSizeSupplier = drainSizeSupplier;
        this.nxcalsExecutor = nxcalsExecutor;
        this.ingestionHandler = ingestionHandler;
        this.statsCollector = statsCollector;
    }

    /**
     * Sending the batch on the given channel, that will at some point forward it to the nxcalsPublisher
     * Several thread might be calling this method
     * @param batch the batch to be processed
     * @return the future that will contain eventual publications errors
     */
    @Override
    public CompletableFuture<BatchPublicationResult> send(BatchDataX batch) throws InterruptedException {
        Objects.requireNonNull(batch);
        CompletableFuture<BatchPublicationResult> task = new CompletableFuture<>();
        Serializable batchId = batch.getId();
        // An empty batch completes at once. It never registers its id or touches the channel.
        if (CollectionUtils.isEmpty(batch.getData())) {
            log.info("No data found to be sent inside the batch: {}", batchId);
            task.complete(new BatchPublicationResult(batchId, null));
            return task;
        }
        //Check if there is a task published with the same batch id
        CompletableFuture<BatchPublicationResult> existingTask = batchTasks.putIfAbsent(batchId, task);
        if (existingTask != null) {
            throw new IllegalStateException("Cannot process batch as there's already an unprocessed batch with the same id: " + batchId);
        }

        statsCollector.batch();
        //We store the batch record count to process in another map
        batchRecordsToProcess.put(batchId, new AtomicInteger(batch.getData().size()));
        // May block while the channel is full. If interrupted, the id is released again.
        try {
            channel.put(batch);
        } catch (InterruptedException e) {
            batchTasks.remove(batchId);
            batchRecordsToProcess.remove(batchId);
            throw e;
        }
        return task;
    }

    @PostConstruct
    public void start() {
        // scheduleAtFixedRate stops running a task after it throws, so the catch keeps the reader
        // alive. Runs never overlap; a slow run delays the next one.
        channelReader.scheduleAtFixedRate(
                () -> {
                    try {
                        readAndPublish();
                    } catch (Exception e) {
                        log.error("This must not happen! Exception while reading from the channel", e);
                    }
                },
                //Immediate start
                0,
                //One second interval between calls
                1,
                TimeUnit.SECONDS);
    }
    
    @PreDestroy
    public void shutdown() {
        channelReader.shutdown();
    }

    /**
     * This method is annotated just for testing
     * it tries to transfer the data from the channel to the NXCALS publisher
     */
    @VisibleForTesting
    void readAndPublish() {
        List<BatchRecordDataX> toTransfer = new LinkedList<>();

        // Drain only as many records as the NXCALS executor queue can still take, so submitting
        // them should not be rejected. Example: queue size 100000 with 99000 queued gives at most
        // 1000 records.
        Integer drainSize = drainSizeSupplier.get();
        int toTransferSize = channel.drainTo(toTransfer, drainSize);
        log.debug("Publishing {} records to NXCALS", toTransferSize);

        for (BatchRecordDataX record : toTransfer) {
            publishToNxcals(record);
        }
    }

    /**
     * Publish to NXCALS.
     * @param record: The record to be published.
     */
    private void publishToNxcals(BatchRecordDataX record) {
        statsCollector.sendRecord();
        try {
            // Results are handled on ingestionHandler, not on the NXCALS executor threads.
            nxcalsPublisher.publishAsync(record.getData(), nxcalsExecutor)
                    .whenCompleteAsync((result, exception) -> {
                        if (exception != null) {
                            log.warn("Got exception while publishing to NXCALS {}", exception);
                            handleException(record, exception);
                        } else {
                            log.trace("Record {} sucessfully sent to NXCALS", record);
                            markRecordAsSent(record);
                        }
                    }, ingestionHandler);
        } catch (RejectedExecutionException e) {
            log.error("Request has been rejected, retrying " +
                    "(this must not happen as long as the drain size supplier is properly implemented!)", e);
            // Pushed back into the channel on the handler thread, because put can block and would
            // otherwise stall the reader.
            ingestionHandler.execute(() -> republish(record));
        }
    }

    /**
     * Only used to republish data when there is space in the queue
     * @param record the record to be published
     */
    private void republish(BatchRecordDataX record) {
        statsCollector.retryRecord();
        try {
            // Goes back as a one-record batch under the original id. The counter is unchanged
            // because the record is still pending.
            channel.put(new BatchDataX(record.getBatchId(), Collections.singletonList(record.getData())));
        } catch (InterruptedException e) {
            log.error("Interrupted while republishing to NXCALS", e);
            // Restores the interrupt flag before rethrowing.
            Thread.currentThread().interrupt();
            throw new IllegalThreadStateException(e.getMessage());
        }
    }

    /**
     * Keep track of a record
     * @param record the record that has been sent
     * @param <T> X or C
     */
    private <T> void markRecordAsSent(BatchRecord<T> record) {
        statsCollector.sentRecord();
        Serializable batchId = record.getBatchId();
        AtomicInteger counter = batchRecordsToProcess.get(batchId);

        // Reaches zero only after every record of the batch has succeeded. Both entries are
        // removed before completing, so a caller reacting to the future can reuse the id. A batch
        // already ended by a failure of another of its records has no counter left.
        if (counter != null && counter.decrementAndGet() == 0) {
            log.debug("Batch {} fully processed", batchId);
            batchRecordsToProcess.remove(batchId);
            CompletableFuture<BatchPublicationResult> task = batchTasks.remove(batchId);
            task.complete(new BatchPublicationResult(batchId, null));
        }
    }

    /**
     * Handles the exception. If it's a type that may be retried, it retries. Otherwise,
     * the BatchPublicationResult will contain the failure and the batch will end.
     * @param record: The record that failed to be sent
     * @param e: The exception
     */
    private void handleException(BatchRecordDataX record, Throwable e) {
        Serializable batchId = record.getBatchId();


        if (canRePublishFor(e)) {
            log.debug("Republishing data to NXCALS for batch {} due to {}", batchId, e);
            republish(record);
        } else {
            log.error("Cannot republish data to NXCALS for batch {} due to ", batchId, e);
            // A non-retryable failure ends the whole batch. The future carries the record's
            // variable_name and timestamp, with the cause attached.
            batchRecordsToProcess.remove(batchId);
            CompletableFuture<BatchPublicationResult> task = batchTasks.remove(batchId);
            if (task == null) {
                // Already ended by an earlier failure of another of its records.
                return;
            }
            ImmutableData data = record.getData();
            task.complete(new BatchPublicationResult(batchId, new RuntimeException(String.format("Cannot send data for %s at %d due to %s",
                    data.getEntry("variable_name").get(), data.getEntry("timestamp").getAs(EntryType.INT64), e.getMessage()),
                    e)));
        }
    }

    /**
     * Retries unless any exception in the cause chain is one of these three types. For example, a
     * wrapper around an IllegalArgumentException is not retried.
     */
    private boolean canRePublishFor(Throwable e) {
        //We will search into the entire cause chain of the exception to find any exception that we do not wish to retry
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof IllegalRecordRuntimeException || cause instanceof IllegalStateException
                    || cause instanceof IllegalArgumentException) {
                return false;
            }
            cause = cause.getCause();
        }

        return true;
    }
}
