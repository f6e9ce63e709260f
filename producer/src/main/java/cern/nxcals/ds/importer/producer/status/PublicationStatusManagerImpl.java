/*
 * Keeps, per metadata, the batches reported as published and builds status snapshots from them.
 * addPublishedBatch wraps each batch in a BatchInfo and stores it in a set under its metadata;
 * getPublicationStatus selects the stored batches whose until is at or before a given instant and
 * aggregates them into a PublicationStatus. Callers can pass the selected batches back to
 * removePublishedBatches once handled, or drop a metadata entirely with remove. Both the outer map
 * and each per-metadata set are concurrent collections.
 */
package cern.nxcals.ds.importer.producer.status;

import cern.nxcals.ds.importer.producer.MetaDataQueryToTimeAligner;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Value;
import org.springframework.stereotype.Component;

/**
 * This class maintains the actual publication status of the published batches.
 * 
 */
@Component
public class PublicationStatusManagerImpl implements PublicationStatusManager {

    /** Contains all publication information for each metadata processed. */
    private final Map<Metadata, Set<BatchInfo>> metaBatchInfo = new ConcurrentHashMap<>();

    @Override
    public void addPublishedBatch(Metadata metadata, BatchDAO.Batch batch) {
        // computeIfAbsent creates the set atomically on first use; since BatchInfo equality is by
        // until, a batch whose until matches a stored one is not added.
        metaBatchInfo
                .computeIfAbsent(metadata, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()))
                .add(new BatchInfo(batch));
    }

    @Override
    public PublicationStatus getPublicationStatus(Metadata metadata, Instant until) {
        Collection<BatchInfo> processedBatches = getPublishedBatches(metadata, until);
        return new PublicationStatus(processedBatches);
    }

    @Override
    public void removePublishedBatches(Metadata metadata, Collection<BatchInfo> processedBatches) {
        // Unknown metadata is a no-op.
        if (!metaBatchInfo.containsKey(metadata)) {
            return;
        }
        // Removal matches by until alone, so any stored batch with the same until as a given one
        // is removed.
        metaBatchInfo.getOrDefault(metadata, Collections.emptySet())
                .removeAll(processedBatches);
    }

    @Override
    public void remove(Metadata metadata) {
        metaBatchInfo.remove(metadata);
    }

    private Collection<BatchInfo> getPublishedBatches(Metadata metadata, Instant until) {
        Collection<BatchInfo> publishedBatches = new HashSet<>();
        // Unknown metadata yields an empty, modifiable set rather than null.
        if (!metaBatchInfo.containsKey(metadata)) {
            return publishedBatches;
        }
        // A concurrent remove after the check above gives the empty set, not null.
        Set<BatchInfo> metadataBatches = metaBatchInfo.getOrDefault(metadata, Collections.emptySet());

        for (BatchInfo batchInfo : metadataBatches) {
            // Inclusive bound: with stored untils 10:00, 10:05 and 10:10 and until 10:05, the
            // first two are returned.
            if (batchInfo.getUntil()
                    .isBefore(until)
                    || batchInfo.getUntil()
                            .equals(until)) {

                publishedBatches.add(batchInfo);
            }
        }
        return publishedBatches;
    }

    @Value
    public static class PublicationStatus {
        /**
         * Holds the very collection passed to the constructor, not a copy.
         */
        Collection<BatchInfo> publishedBatches;
        Collection<VariableAndStamp> lastLoggedValues;
        Collection<VariableAndStatus> registeredEntities;

        public PublicationStatus(Collection<BatchInfo> processedBatches) {
            // Must be assigned first: both process methods iterate publishedBatches and would fail
            // on null.
            this.publishedBatches = processedBatches;
            lastLoggedValues = processLastLoggedValues();
            registeredEntities = processRegisteredEntities();
        }

        private Collection<VariableAndStatus> processRegisteredEntities() {
            Set<VariableAndStatus> registered = new HashSet<>();
            for (BatchInfo batchInfo : publishedBatches) {
                // Union across batches; entries with the same variable id collapse to one.
                registered.addAll(batchInfo.getRegisteredEntities());
            }
            return registered;
        }

        private Collection<VariableAndStamp> processLastLoggedValues() {
            Map<Long, VariableData> loggedValues = new HashMap<>();

            for (BatchInfo batchInfo : publishedBatches) {
                for (VariableData varData : batchInfo.getLastLoggedValues()
                        .values()) {
                    // Keeps, per variable, the latest stamp over all selected batches; on equal
                    // stamps the first one met wins, and that order follows the HashSet iteration.
                    loggedValues.merge(varData.getVariableId(), varData,
                            (o, n) -> n.getStamp()
                                    .isAfter(o.getStamp()) ? n : o);
                }
            }

            // lastLoggedStamp is the latest stamp itself; lastCheckedStamp is that stamp passed
            // through MetaDataQueryToTimeAligner.alignTime with true.
            return loggedValues.values()
                    .stream()
                    .map(e -> new VariableAndStamp(e.getVariableId(), Timestamp.from(e.getStamp()),
                            Timestamp.from(MetaDataQueryToTimeAligner.alignTime(e.getStamp(), true))))
                    .collect(Collectors.toList());
        }
    }
}
