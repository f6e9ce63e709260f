/*
 * Drives the import for each metadata entry of a group. It reads data window by window through
 * BatchDAO, converts each window and hands it to DataProcessor, then advances the entry's stamps
 * as publications complete. collectAndProcess(int) claims each entry through a state that moves
 * IDLE, SENDING_DATA, SENDING_DONE and back to IDLE, and runs the read loop on processingExecutor.
 * Publication results return on updateExecutor; a stamp only advances to a window whose earlier
 * windows are all published, and a failed publication locks the entry and stops its loop.
 * tryToFinishProcessingOf clears the per-entry maps once reading is done and no window is pending.
 */
package cern.nxcals.ds.importer.producer;

import cern.nxcals.common.concurrent.AutoCloseableLock;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.dao.MetadataDAO;
import cern.nxcals.ds.importer.producer.listener.DataProducerListener;
import cern.nxcals.ds.importer.producer.listener.ProcessInfo;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManager;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Striped;

import java.io.Serializable;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DataProducer {
    private static final Logger log = LoggerFactory.getLogger(DataProducer.class);

    private enum ProcessingState {
        IDLE, SENDING_DATA, SENDING_DONE
    }

    /**
     * The compareAndSet from IDLE on this state is what stops two rounds from reading the same
     * entry at once.
     */
    private final Map<Metadata, AtomicReference<ProcessingState>> processingMetadata = new ConcurrentHashMap<>();
    /**
     * Ties the id of each converted window back to its entry, so that a publication result can
     * find the entry; the mapping is removed when the result arrives.
     */
    private final Map<Serializable, Metadata> metadataByBatchId = new ConcurrentHashMap<>();
    /**
     * Publication times of windows that were sent but are not yet covered by a stamp update. An
     * empty set is one of the conditions for finishing an entry.
     */
    private final Map<Metadata, Set<BatchDAO.PublicationTime>> metadataBatches = new ConcurrentHashMap<>();
    /**
     * Checked stamp used for reads. It starts at the entry's last checked stamp and moves to the
     * end of each window once that window and all earlier ones are published.
     */
    private final Map<Metadata, Instant> metadataStamps = new ConcurrentHashMap<>();
    /**
     * Entries whose publication failed in this run. The read loop tests this set before every
     * window and stops for any entry in it.
     */
    private final Set<Metadata> lockedMetadata = ConcurrentHashMap.newKeySet();
    /**
     * Read and stamp-update steps for the same entry are serialized on these locks. Different
     * entries may hash to the same one of the 1000 stripes and then share a lock.
     */
    private final Striped<Lock> metadataLocks = Striped.lazyWeakLock(1000);

    private final Executor processingExecutor;
    private final Executor updateExecutor;
    private final DataProcessor dataProcessor;
    private final MetadataDAO metadataDAO;
    private final BatchDAO batchDAO;
    private final DataProducerListener listener;
    private final Clock clock;
    private final ProducerStatsCollector statsCollector;
    private final PublicationStatusManager statusManager;

    @Value("${winccoa.producer.batch.window.seconds:300}")
    private int timeWindowSeconds;

    @Value("${winccoa.producer.instance.id}")
    private int processInstanceId;

    @Value("${winccoa.producer.delay.before.now.to.read.data:120}")
    private int delayBeforeNowToReadData;

    @Autowired
    public DataProducer(@Qualifier("producerExecutor") Executor processingExecutor,
                         @Qualifier("stateUpdater") Executor updateExecutor, DataProcessor dataProcessor,
                         MetadataDAO metadataDAO, BatchDAO batchDAO, DataProducerListener listener,
                         ProducerStatsCollector statsCollector, PublicationStatusManager statusManager) {
        this(processingExecutor, updateExecutor, dataProcessor, metadataDAO, batchDAO, listener, Clock.systemDefaultZone(),
             statsCollector, statusManager);
    }

    @VisibleForTesting
    DataProducer(Executor processingExecutor, Executor updateExecutor, DataProcessor dataProcessor, MetadataDAO metadataDAO,
            BatchDAO batchDAO, DataProducerListener listener, Clock clock, ProducerStatsCollector statsCollector,
            PublicationStatusManager statusManager) {
        this.processingExecutor = Objects.requireNonNull(processingExecutor);
        this.updateExecutor = Objects.requireNonNull(updateExecutor);
        this.dataProcessor = Objects.requireNonNull(dataProcessor);
        this.metadataDAO = Objects.requireNonNull(metadataDAO);
        this.batchDAO = Objects.requireNonNull(batchDAO);
        this.listener = Objects.requireNonNull(listener);
        this.clock = Objects.requireNonNull(clock);
        this.statsCollector = Objects.requireNonNull(statsCollector);
        this.statusManager = Objects.requireNonNull(statusManager);
    }

    public void shutdown(int groupId) {
        if (listener != null) {
            listener.onShutdown(new ProcessInfo(processInstanceId, groupId));
        }
        if (statsCollector != null) {
            statsCollector.groupActive(groupId, false);
        }
    }

    public void initialDataProcessingScheduled(int groupId, Instant at) {
        if (listener != null) {
            listener.onInitialProcessingScheduled(new ProcessInfo(processInstanceId, groupId), at);
        }
        if (statsCollector != null){
            statsCollector.groupActive(groupId, true);
        }
    }

    /**
     * Metadata is reloaded on every round, so a lock recorded in the store by an earlier failure
     * shows up here through getLockedDue.
     */
    public void collectAndProcess(int groupId) {
        ProcessInfo processInfo = new ProcessInfo(processInstanceId, groupId);
        listener.onProcessingStart(processInfo);
        Collection<Metadata> metadata = metadataDAO.getMetadata(groupId);
        if (CollectionUtils.isEmpty(metadata)) {
            log.warn("No metadata found for group id: {}", groupId);
            listener.onProcessingFinish(processInfo);
            return;
        }
        MetaDataQueryToTimeAligner aligner = new MetaDataQueryToTimeAligner(metadata, timeWindowSeconds);
        for (Metadata md : metadata) {
            // Only the caller that moves the state from IDLE to SENDING_DATA goes on; an entry
            // still reading or still waiting for publications is skipped.
            if (!processingMetadata.computeIfAbsent(md, (m) -> new AtomicReference<>(ProcessingState.IDLE))
                    .compareAndSet(ProcessingState.IDLE, ProcessingState.SENDING_DATA)) {
                log.info("Processing of data of {} is currently ongoing", md);
                continue;
            }

            // The state is reset to IDLE so a later round checks the entry again.
            if (md.getLockedDue() != null) {
                log.warn("Cannot process data of {} as it seems to be locked due to ", md, md.getLockedDue());
                processingMetadata.get(md).set(ProcessingState.IDLE);
                continue;
            }
            // Clears a failure flag left by an earlier run, otherwise the new read loop would stop
            // before its first window.
            lockedMetadata.remove(md);
            log.info("Processing data of {} since {}", md, md.getLastCheckedUtcStamp());
            // The read loop and the following state update both run on processingExecutor. The
            // finish check is needed here because the publications may already all be done. A
            // loop that throws ends as IDLE, like a failed read, so a later round can retry it.
            CompletableFuture.supplyAsync(() -> collectAndProcess(md, aligner), processingExecutor)
                    .exceptionally(e -> {
                        log.error("Processing of data of {} failed", md, e);
                        return ProcessingState.IDLE;
                    })
                    .thenAcceptAsync(state -> {
                        processingMetadata.get(md).set(state);
                        tryToFinishProcessingOf(md);
                    }, processingExecutor);
        }
    }

    /**
     * Reads consecutive windows from the last checked stamp. For example, with 300 s windows and a
     * last check at 10:00:10, the first window ends at 10:05:10 aligned down to 10:05:00, and the
     * following windows end at 10:10:00, 10:15:00 and so on. The loop stops once a window end is
     * no longer before now minus delayBeforeNowToReadData (120 s by default).
     */
    private ProcessingState collectAndProcess(Metadata md, MetaDataQueryToTimeAligner aligner) {
        Instant from = md.getLastCheckedUtcStamp();
        Instant to = aligner.getInitialToTime(md);
        Instant now = clock.instant();
        // No window is read here, and the state returns as IDLE rather than SENDING_DONE.
        // tryToFinishProcessingOf would therefore not report the finish, so it is reported
        // directly.
        if (to.isAfter(now)) {
            log.info("Finished processing of {} until: {} as the next checked time {} is after current stamp {}", md, from, to,
                    now);
            listener.onProcessingFinish(new ProcessInfo(processInstanceId, md.getGroupId()));
            return ProcessingState.IDLE;
        }
        //Record the last checked time at the start of processing
        metadataStamps.merge(md, md.getLastCheckedUtcStamp(), (oldValue, newValue) -> newValue);
        long counter = 0;
        //Read data only up to the current time minus the configured delay, and stop once the metadata got locked
        while (to.isBefore(clock.instant().minusSeconds(delayBeforeNowToReadData)) && !lockedMetadata.contains(md)) {
            // The entry is passed with the stamp from metadataStamps, which publications may
            // advance while the loop is running. The read holds the entry's lock so it cannot
            // interleave with a stamp update.
            BatchDAO.Batch batch = getBatchFor(md.checkedAt(metadataStamps.get(md)), from, to);
            collectStatsFor(batch, md.getGroupId());
            // A batch in error holds no data, so it is tested first: a failed read must not pass as
            // an empty window.
            if (batch.inError()) {
                return ProcessingState.IDLE;
            }
            if (batch.getBatchData().getData().isEmpty()) {
                log.debug("Data batch empty, skip processing from {} to {}", from, to);
                // An empty window only moves the bounds forward; it records no publication time,
                // so it never holds back a stamp update.
                from = to;
                to = aligner.getNextToTime(from);
                continue;
            }

            BatchDataX batchData = DefaultBatchConverter.INSTANCE.apply(batch.getBatchData());

            counter += batchData.getData().size();
            // Both registrations happen before process is called, because the result handler may
            // run as soon as process returns a completed future.
            metadataByBatchId.put(batchData.getId(), md);
            metadataBatches.computeIfAbsent(md, (k) -> ConcurrentHashMap.newKeySet()).add(batch.getPublicationTime());
            log.debug("Sending {} records to processor for {} from {} to {}", batchData.getData().size(), md, from, to);

            batch.setLogStartTime(clock.instant());
            dataProcessor.process(batchData).thenAcceptAsync(result -> this.handlePublicationResult(result, batch),
                    updateExecutor);

            from = to;
            to = aligner.getNextToTime(from);
        }
        log.info("Sent all [{}] records for {} between {} and {}", counter, md, md.getLastCheckedUtcStamp(), from);
        // The state is also SENDING_DONE when the loop stopped because the entry got locked.
        return ProcessingState.SENDING_DONE;
    }

    private BatchDAO.Batch getBatchFor(Metadata md, Instant from, Instant to) {
        try (AutoCloseableLock lock = getLockFor(md)) {
            return batchDAO.getBatchFor(md, from, to);
        }
    }

    private void collectStatsFor(BatchDAO.Batch batch, int groupId) {
        if (batch.inError()) {
            statsCollector.readError(groupId);
            return;
        }
        statsCollector.readRecords(groupId, batch.getBatchData().getData().size());
        Duration queryTime = batch.getQueryTime();
        if (queryTime != null) {
            statsCollector.readTime(groupId, queryTime.toMillis());
        }
    }

    /**
     * Runs on updateExecutor once per converted window.
     */
    private void handlePublicationResult(BatchPublicationResult result, BatchDAO.Batch batch) {
        batch.setLogEndTime(clock.instant());
        Metadata md = metadataByBatchId.remove(result.getBatchId());
        log.debug("Handling publication result for metadata: {} until {}", md, batch.getPublicationTime());
        if (result.getCause() != null) {
            log.error("Got exception while publishing data for {}", md, result.getCause());
            statsCollector.publishError(md.getGroupId());
            // The flag stops the read loop at its next check, and the stored lock keeps later
            // rounds from processing the entry. The lock is stored with the last stamp reached
            // through fully published windows.
            lockedMetadata.add(md);
            md.setLockedDue(result.getCause());
            metadataDAO.lockMetadata(md, metadataStamps.get(md));
            return;
        }
        updatePublicationStatus(batch, md);
    }

    private void updatePublicationStatus(BatchDAO.Batch batch, Metadata md) {

        statusManager.addPublishedBatch(md, batch);

        // The sorted copy holds the same PublicationTime objects as the shared set, so marking the
        // last element of the inclusive head set marks this batch's entry in the shared set as
        // well.
        NavigableSet<BatchDAO.PublicationTime> publications = new TreeSet<>(metadataBatches.get(md));
        //Mark the publication of the given batch as done
        NavigableSet<BatchDAO.PublicationTime> publicationsByGiven = publications.headSet(batch.getPublicationTime(), true);
        publicationsByGiven.last().done();

        // Finds the end of the run of done windows from the earliest one. For windows ending at
        // 10:05, 10:10 and 10:15 where only 10:05 and 10:15 are done, the result is 10:05; once
        // 10:10 is done, the result is 10:15.
        BatchDAO.PublicationTime finishedPublication = getFinishedPublicationTimeOf(publications);
        if (finishedPublication == null) {
            log.debug("Publication of batches for metadata {} is not completed until {}, cannot update metadata stamps", md,
                    md.getLastCheckedUtcStamp());
            return;
        }

        log.debug("Publication of batches for metadata {} is completed until {}, updating metadata stamps", md,
                finishedPublication.getUntil());

        Instant to = finishedPublication.getUntil();
        // The status read, the store updates and the new stamp happen under the entry lock, so a
        // concurrent read never sees them half applied.
        try (AutoCloseableLock lock = getLockFor(md)) {
            PublicationStatusManagerImpl.PublicationStatus status = statusManager.getPublicationStatus(md, to);

            metadataDAO.lockVariablesForChangesIfNeeded(md, to);

            batchDAO.updateBatchInfo(status);

            statusManager.removePublishedBatches(md, status.getPublishedBatches());

            //Update finished stamp for metadata
            metadataStamps.merge(md, to, (oldValue, newValue) -> newValue);
        }
        //Cleanup finished ongoing batches for the given metadata
        metadataBatches.get(md).removeAll(publications.headSet(finishedPublication, true));

        tryToFinishProcessingOf(md);

    }

    /**
     * Called both after the read loop and after each publication, since either may come last. It
     * cleans up per-metadata state only when reading is done and nothing is pending. Synchronized,
     * so the two callers cannot both pass the check and finish twice.
     */
    private synchronized void tryToFinishProcessingOf(Metadata md) {
        // Any other state, such as reading still in progress, leaves the state untouched.
        if (processingMetadata.get(md).get() == ProcessingState.SENDING_DONE) {
            Set<BatchDAO.PublicationTime> batches = metadataBatches.get(md);
            if (!CollectionUtils.isEmpty(batches)) {
                return;
            }
            Instant to = metadataStamps.get(md);
            metadataBatches.remove(md);
            metadataStamps.remove(md);
            statusManager.remove(md);
            processingMetadata.get(md).set(ProcessingState.IDLE);
            listener.onProcessingFinish(new ProcessInfo(processInstanceId, md.getGroupId()));
            log.info("Finished processing metadata of {} until: {}", md, to);
        }
    }

    /**
     * Returns null when the set is empty or its earliest publication is not done.
     */
    private BatchDAO.PublicationTime getFinishedPublicationTimeOf(NavigableSet<BatchDAO.PublicationTime> publications) {
        BatchDAO.PublicationTime toUpdate = null;
        for (BatchDAO.PublicationTime pt : publications) {
            log.trace("Publication to {}, Done: {}", pt.getUntil(), pt.isDone());
            if (!pt.isDone()) {
                break;
            }
            toUpdate = pt;
        }
        return toUpdate;
    }

    @VisibleForTesting
    void setTimeWindowSeconds(int timeWindowSeconds) {
        this.timeWindowSeconds = timeWindowSeconds;
    }

    private AutoCloseableLock getLockFor(Object key) {
        Objects.requireNonNull(key);
        return AutoCloseableLock.getFor(metadataLocks.get(key));
    }
}
