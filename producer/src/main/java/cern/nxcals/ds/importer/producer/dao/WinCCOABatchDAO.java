/*
 * Implements BatchDAO with a NamedParameterJdbcTemplate. getBatchFor formats the metadata's table
 * name into the data query, reads the rows of the group's variables in the window (from, to]
 * ordered by stamp, and wraps them in a Batch with a fresh random UUID and the elapsed query time.
 * A DataAccessException is logged and gives an empty Batch flagged in error instead of
 * propagating. updateBatchInfo, in one transaction, inserts a row per published batch, reads back
 * its generated session_id to tie the audit rows to it, moves the metadata stamp forward, then
 * writes the variables' stamps and promotes NEW variables to their registered status.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.status.BatchInfo;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl;
import cern.nxcals.ds.importer.producer.status.VariableAndStatus;

import com.google.common.collect.ImmutableMap;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the archived values of a metadata's data table and writes what has been published:
 * NXCALS_TRANSFER_BATCHES with its NXCALS_TRANSFER_AUDIT rows, the variables of
 * NXCALS_TRANSFER_VARIABLES and the stamp of NXCALS_TRANSFER_METADATA.
 */
@Service
public class WinCCOABatchDAO implements BatchDAO {
    private static final Logger log = LoggerFactory.getLogger(WinCCOABatchDAO.class);

    /**
     * The data table's name, an identifier of the metadata row, takes the place of %s.
     */
    private static final String GET_DATA_QUERY =
            "select d.variable_id, v.variable_name, v.arc_group, v.status, d.ts, d.value "
                    + " from %s d join NXCALS_TRANSFER_VARIABLES v on v.variable_id = d.variable_id "
                    + " where v.group_id = :groupId and d.ts > :from and d.ts <= :to "
                    + " order by d.ts";

    /**
     * session_id is not listed; the database generates it, and updateBatchInfo reads it back as
     * the key.
     */
    private static final String INSERT_BATCH =
            "insert into NXCALS_TRANSFER_BATCHES "
                    + " (group_id, data_table_name, from_utc_stamp, until_utc_stamp, data_size, query_time_sec, log_time_sec) "
                    + " values (:groupId, :dataTableName, :from, :until, :dataSize, :queryTimeSec, :logTimeSec)";

    private static final String INSERT_AUDIT =
            "insert into NXCALS_TRANSFER_AUDIT "
                    + " (session_id, variable_id, first_checked, last_logged, last_checked, no_records) "
                    + " values (:sessionId, :variableId, :firstChecked, :lastLogged, :lastChecked, :noRecords)";

    private static final String UPDATE_VARIABLE_STAMPS =
            "update NXCALS_TRANSFER_VARIABLES "
                    + " set last_logged_utc_stamp = :lastLoggedStamp, last_checked_utc_stamp = :lastCheckedStamp "
                    + " where variable_id = :variableId";

    /**
     * The status = :new condition changes only rows that are still NEW, so a variable that is
     * already registered keeps its status.
     */
    private static final String UPDATE_VARIABLE_STATUS =
            "update NXCALS_TRANSFER_VARIABLES "
                    + " set status = :status "
                    + " where variable_id = :variableId and status = :new";

    /**
     * The last_checked_utc_stamp < :until guard moves the stamp only forward: a batch whose until
     * is not later than the stored stamp, such as one stored after a later batch, leaves it
     * unchanged.
     */
    private static final String UPDATE_METADATA_STAMP =
            "update NXCALS_TRANSFER_METADATA "
                    + " set last_checked_utc_stamp = :until "
                    + " where group_id = :groupId and data_table_name = :dataTableName and last_checked_utc_stamp < :until";

    private static final String SESSION_ID_COLUMN = "session_id";

    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public Batch getBatchFor(Metadata metadata, Instant from, Instant to) {
        // The table name goes in by String.format because a bind parameter cannot stand for a
        // table.
        String query = String.format(GET_DATA_QUERY, metadata.getDataTableName());
        Map<String, Object> params = ImmutableMap.of("groupId", metadata.getGroupId(),
                "from", Timestamp.from(from), "to", Timestamp.from(to));
        // nanoTime measures the elapsed query time, which becomes the Batch's queryTime in both
        // outcomes.
        long start = System.nanoTime();
        try {
            // The status text must be the name of a VariableStatus constant, as valueOf accepts no
            // other.
            List<VariableData> data = namedParameterJdbcTemplate.query(query, params, (rs, rowNum) -> VariableData.builder()
                    .variableId(rs.getLong("variable_id"))
                    .name(rs.getString("variable_name"))
                    .group(rs.getString("arc_group"))
                    .status(VariableStatus.valueOf(rs.getString("status")))
                    .stamp(rs.getTimestamp("ts").toInstant())
                    .value(rs.getDouble("value"))
                    .build());
            // The query's to becomes the until of the Batch's PublicationTime; the random UUID
            // identifies the batch's data.
            return new Batch(metadata, from, to, new BatchData<>(UUID.randomUUID(), data),
                    Duration.ofNanos(System.nanoTime() - start), false);
        } catch (DataAccessException e) {
            log.error("Cannot read data of {} from {} to {}", metadata, from, to, e);
            // A failed read still gives a Batch, flagged in error and with no data, so the caller
            // decides how to handle it.
            return new Batch(metadata, from, to, new BatchData<>(UUID.randomUUID(), Collections.emptyList()),
                    Duration.ofNanos(System.nanoTime() - start), true);
        }
    }

    @Override
    @Transactional
    public void updateBatchInfo(PublicationStatusManagerImpl.PublicationStatus status) {
        for (BatchInfo info : status.getPublishedBatches()) {
            MapSqlParameterSource batchParams = new MapSqlParameterSource()
                    .addValue("groupId", info.getGroupId())
                    .addValue("dataTableName", info.getDataTableName())
                    .addValue("from", Timestamp.from(info.getFrom()))
                    .addValue("until", Timestamp.from(info.getUntil()))
                    .addValue("dataSize", info.getDataSize())
                    .addValue("queryTimeSec", info.getQueryTimeSec())
                    .addValue("logTimeSec", info.getLogTimeSec());
            KeyHolder keyHolder = new GeneratedKeyHolder();
            // Naming session_id as the only key column makes getKey return that single generated
            // value.
            namedParameterJdbcTemplate.update(INSERT_BATCH, batchParams, keyHolder, new String[] {SESSION_ID_COLUMN});
            long sessionId = keyHolder.getKey().longValue();
            // Audit rows get the session id before their insert, because createBatch reads their
            // properties, sessionId included, by the parameter names.
            info.getAuditData().forEach(audit -> audit.setSessionId(sessionId));
            namedParameterJdbcTemplate.batchUpdate(INSERT_AUDIT, SqlParameterSourceUtils.createBatch(info.getAuditData()));
            // Reuses the batch parameters; the stamp update reads only groupId, dataTableName and
            // until from them.
            namedParameterJdbcTemplate.update(UPDATE_METADATA_STAMP, batchParams);
        }
        // Variable stamps are written once for the whole status, after all batches, from the bean
        // properties variableId, lastLoggedStamp and lastCheckedStamp.
        namedParameterJdbcTemplate.batchUpdate(UPDATE_VARIABLE_STAMPS,
                SqlParameterSourceUtils.createBatch(status.getLastLoggedValues()));
        // Each registered entity becomes one update that sets its new status while it is still
        // NEW.
        namedParameterJdbcTemplate.batchUpdate(UPDATE_VARIABLE_STATUS, status.getRegisteredEntities().stream()
                .map(this::statusParams)
                .toArray(SqlParameterSource[]::new));
        log.info("Stored {} published batches", status.getPublishedBatches().size());
    }

    private SqlParameterSource statusParams(VariableAndStatus variable) {
        return new MapSqlParameterSource()
                .addValue("variableId", variable.getVariableId())
                .addValue("status", variable.getStatus())
                .addValue("new", VariableStatus.NEW.name());
    }
}
