/*
 * Maps NXCALS_TRANSFER_METADATA rows to Metadata. A non-null locked_due text is turned into an
 * IllegalStateException carrying that text, so a lock stored in the table reads back like one set
 * in memory. lockMetadata writes the reason as text together with a stamp.
 * lockVariablesForChangesIfNeeded marks the group's due variable changes as LOCKED.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.common.model.VariableChangeStatus;
import cern.nxcals.ds.importer.producer.model.Metadata;

import com.google.common.collect.ImmutableMap;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Reads and locks the rows of NXCALS_TRANSFER_METADATA, one per group and archive data table, and
 * locks the due rows of NXCALS_TRANSFER_VARIABLE_CHANGES.
 */
@Service
public class WinCCOAMetadataDAO implements MetadataDAO {
    private static final Logger log = LoggerFactory.getLogger(WinCCOAMetadataDAO.class);

    private static final String GET_METADATA_QUERY =
            "select group_id, data_table_name, last_checked_utc_stamp, locked_due "
                    + " from NXCALS_TRANSFER_METADATA "
                    + " where group_id = :groupId";

    private static final String LOCK_METADATA =
            "update NXCALS_TRANSFER_METADATA "
                    + " set locked_due = :lockedDue, last_checked_utc_stamp = :lastCheckedUtcStamp "
                    + " where group_id = :groupId and data_table_name = :dataTableName";

    /**
     * Locks only NEW changes stamped at or before until, and only for variables in the group; e.g.
     * a run up to start plus 900 seconds locks a change at plus 180 but leaves one a day later
     * NEW.
     */
    private static final String LOCK_VARIABLE_CHANGES =
            "update NXCALS_TRANSFER_VARIABLE_CHANGES "
                    + " set status = :locked "
                    + " where status = :new and change_utc_stamp <= :until "
                    + " and variable_id in (select variable_id from NXCALS_TRANSFER_VARIABLES where group_id = :groupId)";

    private static final String GROUP_ID_PROPERTY = "groupId";
    private static final String DATA_TABLE_NAME_PROPERTY = "dataTableName";
    private static final String LOCKED_DUE_PROPERTY = "lockedDue";
    private static final String LAST_CHECKED_UTC_STAMP_PROPERTY = "lastCheckedUtcStamp";

    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public Collection<Metadata> getMetadata(int groupId) {
        log.info("Getting metadata for groupId {}", groupId);
        return namedParameterJdbcTemplate.query(GET_METADATA_QUERY, ImmutableMap.of(GROUP_ID_PROPERTY, groupId),
                (rs, rowNum) -> {
                    // last_checked_utc_stamp must not be null, as toInstant is called on it
                    // directly.
                    Metadata md = new Metadata(rs.getInt("group_id"), rs.getString("data_table_name"),
                            rs.getTimestamp("last_checked_utc_stamp").toInstant());
                    String lockedDue = rs.getString("locked_due");
                    if (lockedDue != null) {
                        // The stored text comes back as an IllegalStateException, so a lock read
                        // from the table looks like one set during processing.
                        md.setLockedDue(new IllegalStateException(lockedDue));
                    }
                    return md;
                });
    }

    @Override
    public void lockMetadata(Metadata metadata, Instant lastFinishedStamp) {
        log.warn("Locking {} at {} due to {}", metadata, lastFinishedStamp, metadata.getLockedDue());
        // String.valueOf of the Throwable stores its class name and message, so the stored reason
        // includes the original message, such as Cannot send data for v92201 at 0.
        Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put(GROUP_ID_PROPERTY, metadata.getGroupId())
                .put(DATA_TABLE_NAME_PROPERTY, metadata.getDataTableName())
                .put(LOCKED_DUE_PROPERTY, String.valueOf(metadata.getLockedDue()))
                .put(LAST_CHECKED_UTC_STAMP_PROPERTY, Timestamp.from(lastFinishedStamp))
                .build();
        // Unlike the forward-only stamp update of the batch DAO, this sets the stamp as given, so
        // it can move back to lastFinishedStamp.
        namedParameterJdbcTemplate.update(LOCK_METADATA, params);
    }

    @Override
    public void lockVariablesForChangesIfNeeded(Metadata metadata, Instant until) {
        Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put(GROUP_ID_PROPERTY, metadata.getGroupId())
                .put("until", Timestamp.from(until))
                .put("new", VariableChangeStatus.NEW.name())
                .put("locked", VariableChangeStatus.LOCKED.name())
                .build();
        int locked = namedParameterJdbcTemplate.update(LOCK_VARIABLE_CHANGES, params);
        // The update count is logged only when at least one change was locked.
        if (locked > 0) {
            log.info("Locked {} variable changes of group {} until {}", locked, metadata.getGroupId(), until);
        }
    }
}
