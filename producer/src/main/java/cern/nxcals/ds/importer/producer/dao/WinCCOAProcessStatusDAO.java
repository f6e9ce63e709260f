/*
 * Keeps one status row per producer group in NXCALS_TRANSFER_JOB_STATUSES through a Spring
 * NamedParameterJdbcTemplate. A read selects the row by group id and maps it with a shared row
 * mapper, which is given the caller's instance id just before the query. If the read fails, a new
 * row with RUNNING state and zero duration is inserted and returned instead. An update overwrites
 * every non-key column for the job and group pair. Durations travel as seconds: the select folds
 * the stored interval into a number, and both writes turn a number back into an interval.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.common.model.ProcessState;
import cern.nxcals.ds.importer.producer.model.ProcessStatus;

import com.google.common.collect.ImmutableMap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WinCCOAProcessStatusDAO implements ProcessStatusDAO {
    private static final Logger log = LoggerFactory.getLogger(WinCCOAProcessStatusDAO.class);
    /**
     * Folds the day-to-second interval into plain seconds, e.g. 1 day 2 h 3 min 4.5 s gives 86400
     * + 7200 + 180 + 4.5 = 93784.5 as duration_sec. Only group_id filters the rows, so the job id
     * plays no part in the match.
     */
    private static final String GET_PROCESS_STATUS_QUERY =
            "select job_id, group_id, host_name, enabled, state, last_start_utc_stamp, "
                    + " next_start_utc_stamp, extract(day from last_run_duration) * 86400 "
                    + " + extract(hour from last_run_duration) * 3600 + extract(minute from last_run_duration) * 60 "
                    + " + extract(second from last_run_duration) as duration_sec "
                    + " from NXCALS_TRANSFER_JOB_STATUSES "
                    + " where group_id = :groupId";

    /**
     * The insert does not supply the start stamps; NUMTODSINTERVAL turns the seconds parameter
     * into an interval, the inverse of the select's sum.
     */
    private static final String CREATE_PROCESS_STATUS =
            "insert into NXCALS_TRANSFER_JOB_STATUSES "
                    + " (job_id, group_id, host_name, enabled, state, last_run_duration) "
                    + " values (:jobId, :groupId, :hostname, :enabled, :state, NUMTODSINTERVAL(:lastRunDuration, 'SECOND'))";

    /**
     * A null stamp parameter writes NULL, which clears the stored stamp.
     */
    private static final String UPDATE_PROCESS_STATUS =
            "update NXCALS_TRANSFER_JOB_STATUSES "
                    + " set "
                    + "     enabled = :enabled, "
                    + "     state = :state, "
                    + "     host_name = :hostname, "
                    + "     last_start_utc_stamp = :lastStartUtcStamp, "
                    + "     next_start_utc_stamp = :nextStartUtcStamp, "
                    + "     last_run_duration = NUMTODSINTERVAL(:lastRunDuration, 'SECOND') "
                    + " where job_id = :jobId and group_id = :groupId";

    private static final String JOB_ID_PROPERTY = "jobId";
    private static final String GROUP_ID_PROPERTY = "groupId";
    private static final String HOSTNAME_PROPERTY = "hostname";
    private static final String ENABLED_PROPERTY = "enabled";
    private static final String STATE_PROPERTY = "state";
    private static final String LAST_START_UTC_STAMP_PROPERTY = "lastStartUtcStamp";
    private static final String NEXT_START_UTC_STAMP_PROPERTY = "nextStartUtcStamp";
    private static final String LAST_RUN_DURATION_PROPERTY = "lastRunDuration";
    /**
     * A single mapper instance serves every read, and each result carries whatever instance id was
     * set on it last.
     */
    private static final ProcessStatusMapper MAPPER = new ProcessStatusMapper();

    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    @Transactional
    public ProcessStatus getProcessStatus(int instanceId, int groupId) {
        log.info("Getting process status for groupId {}", groupId);
        Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put(GROUP_ID_PROPERTY, groupId)
                .build();

        try {
            // The mapper fills jobId from this value rather than from the row's job_id column, so
            // it must be set before the query runs.
            MAPPER.setInstanceId(instanceId);
            // queryForObject needs exactly one row; when the group has none it throws
            // EmptyResultDataAccessException, a DataAccessException, which is caught below.
            return namedParameterJdbcTemplate.queryForObject(GET_PROCESS_STATUS_QUERY,
                    params, MAPPER);
        } catch (DataAccessException e) {
            log.warn("Exception getting the process status for processId {} and groupId {}",
                    instanceId, groupId, e);

            // The default row is inserted inside the same transaction as the failed read.
            return createProcessStatus(instanceId, groupId);
        }
    }

    private ProcessStatus createProcessStatus(int processId, int groupId) {
        log.info("Creating process status for processId {} and groupId {}", processId, groupId);
        // The returned object mirrors the inserted row: enabled Y, RUNNING, zero duration and no
        // start stamps.
        ProcessStatus status = ProcessStatus.builder()
                .jobId(processId)
                .groupId(groupId)
                .hostname(getHostname())
                .enabled("Y")
                .state(ProcessState.RUNNING)
                .lastRunDuration(0.0)
                .build();

        Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put(JOB_ID_PROPERTY, status.getJobId())
                .put(GROUP_ID_PROPERTY, groupId)
                .put(HOSTNAME_PROPERTY, status.getHostname())
                .put(ENABLED_PROPERTY, status.getEnabled())
                .put(STATE_PROPERTY, status.getState().toString())
                .put(LAST_RUN_DURATION_PROPERTY, 0)
                .build();

        namedParameterJdbcTemplate.update(CREATE_PROCESS_STATUS, params);

        return status;
    }

    /**
     * If the local name cannot be resolved, the failure is logged only at debug level and the
     * literal Unknown is stored.
     */
    private String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.debug("Unknown host", e);
            return "Unknown";
        }
    }

    @Override
    @Transactional
    public void updateProcessStatus(ProcessStatus processStatus) {
        log.info("Updating process status for processId {} and groupId {}",
                processStatus.getJobId(), processStatus.getGroupId());

        // Null stamps stay null so that the update clears the column; the conversion is never
        // called on a missing value.
        Timestamp lastStart = processStatus.getLastStartUtcStamp() == null ? null :
                Timestamp.from(processStatus.getLastStartUtcStamp());
        Timestamp nextStart = processStatus.getNextStartUtcStamp() == null ? null :
                Timestamp.from(processStatus.getNextStartUtcStamp());

        // host_name comes from the machine running this update, not from the passed status. The
        // state must be non-null because toString is called on it.
        Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put(JOB_ID_PROPERTY, processStatus.getJobId())
                .put(GROUP_ID_PROPERTY, processStatus.getGroupId())
                .put(HOSTNAME_PROPERTY, getHostname())
                .put(ENABLED_PROPERTY, processStatus.getEnabled())
                .put(STATE_PROPERTY, processStatus.getState().toString())
                .put(LAST_START_UTC_STAMP_PROPERTY, lastStart)
                .put(NEXT_START_UTC_STAMP_PROPERTY, nextStart)
                .put(LAST_RUN_DURATION_PROPERTY, processStatus.getLastRunDuration())
                .build();

        namedParameterJdbcTemplate.update(UPDATE_PROCESS_STATUS, params);
    }

    /**
     * duration_sec is the computed alias from the select. JDBC getDouble yields 0 when that value
     * is NULL.
     */
    private static class ProcessStatusMapper implements RowMapper<ProcessStatus> {
        private int instanceId;

        @Override
        public ProcessStatus mapRow(ResultSet rs, int rowNum) throws SQLException {
            Timestamp lastStart = rs.getTimestamp("last_start_utc_stamp");
            Timestamp nextStart = rs.getTimestamp("next_start_utc_stamp");
            Instant lastStartInstant = lastStart == null ? null : lastStart.toInstant();
            Instant nextStartInstant = nextStart == null ? null : nextStart.toInstant();

            // The stored state text must equal a ProcessState constant name exactly, or valueOf
            // throws IllegalArgumentException.
            return ProcessStatus.builder()
                    .jobId(instanceId)
                    .groupId(rs.getInt("group_id"))
                    .hostname(rs.getString("host_name"))
                    .enabled(rs.getString("enabled"))
                    .state(ProcessState.valueOf(rs.getString("state")))
                    .lastRunDuration(rs.getDouble("duration_sec"))
                    .lastStartUtcStamp(lastStartInstant)
                    .nextStartUtcStamp(nextStartInstant)
                    .build();
        }

        public void setInstanceId(int instanceId) {
            this.instanceId = instanceId;
        }
    }
}
