/*
 * Summarises one published batch from BatchDAO into the figures needed for status tracking: its
 * group and table, its time window, per-variable audit rows, record count and timings. The
 * constructor reads each field from the batch, then walks the batch's data once to collect, per
 * variable id, the latest logged record and whether the variable was newly registered. Instances
 * are compared and ordered by their until instant alone, so sets and sorting treat two batches
 * with the same until as one.
 */
package cern.nxcals.ds.importer.producer.status;

import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.model.VariableData;

import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.springframework.util.CollectionUtils;

/**
 * A wrapper on batch with computed values.
 * Batches are considered equal when they have the same until time.
 */
@Data
@EqualsAndHashCode(of = "until")
public class BatchInfo implements Comparable<BatchInfo> {
    private final int groupId;
    private final String dataTableName;
    private final Instant from;
    private final Instant until;
    private final Collection<AuditData> auditData;
    private final int dataSize;
    private final double queryTimeSec;
    private final double logTimeSec;

    /**
     * Keyed by variable id; holds that variable's record with the latest stamp in this batch,
     * filled by init.
     */
    private final Map<Long, VariableData> lastLoggedValues = new HashMap<>();
    /**
     * At most one entry per variable, since VariableAndStatus equality uses the variable id only;
     * each entry carries the REGISTERED_ENTITY status name.
     */
    private final Set<VariableAndStatus> registeredEntities = new HashSet<>();

    public BatchInfo(BatchDAO.Batch batch) {
        this.groupId = batch.getMetadata()
                .getGroupId();
        this.dataTableName = batch.getMetadata()
                .getDataTableName();
        this.from = batch.getFrom();
        this.until = batch.getPublicationTime()
                .getUntil();
        this.auditData = createAuditData(batch);
        this.dataSize = batch.getBatchData()
                .getData()
                .size();
        // Converts to fractional seconds, e.g. a 1500 ms query gives 1.5.
        this.queryTimeSec = batch.getQueryTime()
                .toMillis() / 1000.0;
        // Time between the log start and end instants in seconds; a start 250 ms before the end
        // gives 0.25.
        this.logTimeSec = (batch.getLogEndTime()
                .toEpochMilli() - batch.getLogStartTime()
                        .toEpochMilli()) / 1000.0;

        // Runs last, after all final fields are set; it only fills the two collections that have
        // initialisers.
        init(batch);
    }

    private void init(BatchDAO.Batch batch) {
        for (VariableData varData : batch.getBatchData()
                .getData()) {
            addRegisteredEntity(varData);
            addLatestLoggedData(varData);
        }
    }

    private void addRegisteredEntity(VariableData varData) {
        //NEW value means that the variable was marked as being registered during the batch.
        if (varData.getStatus() == VariableStatus.NEW) {
            registeredEntities.add(new VariableAndStatus(varData.getVariableId(), VariableStatus.REGISTERED_ENTITY.name()));
        }
    }

    private void addLatestLoggedData(VariableData varData) {
        // When a variable repeats, the record with the strictly later stamp wins; on equal stamps
        // the one seen first is kept.
        lastLoggedValues.merge(varData.getVariableId(), varData,
                (o, n) -> n.getStamp()
                        .isAfter(o.getStamp()) ? n : o);
    }

    private Collection<AuditData> createAuditData(BatchDAO.Batch batch) {
        // Null or empty data gives an empty audit list, so the get(0) below never meets an empty
        // group.
        if (CollectionUtils.isEmpty(batch.getBatchData()
                .getData())) {
            return Collections.emptyList();
        }
        Collection<VariableData> batchData = batch.getBatchData()
                .getData();
        Map<Long, List<VariableData>> dataByVariable = Maps.newHashMapWithExpectedSize(batch.getBatchData()
                .getData()
                .size());
        // Copies records into new per-variable lists, so the in-place sort below does not reorder
        // the batch's own collection.
        for (VariableData varData : batchData) {
            dataByVariable.computeIfAbsent(varData.getVariableId(), k -> new ArrayList<>())
                    .add(varData);
        }
        List<AuditData> audit = new ArrayList<>();

        for (Map.Entry<Long, List<VariableData>> entry : dataByVariable.entrySet()) {
            List<VariableData> data = entry.getValue();
            Collections.sort(data, Comparator.comparing(VariableData::getStamp));
            // One row per variable: first and last sorted stamps, the batch until as last-checked
            // time, and the record count. E.g. stamps 10:02, 10:00, 10:05 give 10:00, 10:05 and 3.
            audit.add(new AuditData(entry.getKey(), Timestamp.from(data.get(0)
                    .getStamp()),
                    Timestamp.from(data.get(data.size() - 1)
                            .getStamp()),
                    Timestamp.from(batch.getPublicationTime()
                            .getUntil()),
                    data.size()));
        }
        return audit;
    }

    @Override
    public int compareTo(BatchInfo other) {
        // Ascending by until, matching equals, which also uses until only.
        return this.until.compareTo(other.getUntil());
    }

    @Data
    public static class AuditData {
        private final long variableId;
        private final Timestamp firstChecked;
        private final Timestamp lastLogged;
        private final Timestamp lastChecked;
        private final long noRecords;
        /**
         * The only non-final field: left out of the constructor, it stays 0 until set through the
         * generated setter.
         */
        private long sessionId;

        public AuditData(long variableId, Timestamp firstChecked, Timestamp lastLogged, Timestamp lastChecked, long noRecords) {
            this.variableId = variableId;
            this.firstChecked = firstChecked;
            this.lastLogged = lastLogged;
            this.lastChecked = lastChecked;
            this.noRecords = noRecords;
        }
    }
}
