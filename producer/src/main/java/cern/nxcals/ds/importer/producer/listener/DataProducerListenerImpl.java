/*
 * Turns producer lifecycle events into status-row writes. Each handler reads the current status
 * through the DAO, which may create the row, then sets the state and stamps and writes the status
 * back. Start marks RUNNING, finish marks SCHEDULED with the elapsed seconds, shutdown marks
 * STOPPED, and the initial schedule event sets the next start.
 */
package cern.nxcals.ds.importer.producer.listener;

import cern.nxcals.ds.importer.common.model.ProcessState;
import cern.nxcals.ds.importer.producer.dao.ProcessStatusDAO;
import cern.nxcals.ds.importer.producer.model.ProcessStatus;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DataProducerListenerImpl implements DataProducerListener {
    private final ProcessStatusDAO processStatusDAO;
    private final Clock clock;

    /**
     * Batch window length in seconds, 300 unless the property is set; it is used only to project
     * the next start.
     */
    @Value("${winccoa.producer.batch.window.seconds:300}")
    private int timeWindowSeconds;

    @Autowired
    public DataProducerListenerImpl(ProcessStatusDAO processStatusDAO) {
        this.processStatusDAO = processStatusDAO;
        // Only clock.instant() is read, and that value does not depend on the zone, so stored
        // stamps are UTC instants.
        clock = Clock.systemDefaultZone();
    }

    @Override
    public void onProcessingStart(ProcessInfo processInfo) {
        ProcessStatus status = processStatusDAO.getProcessStatus(processInfo.getInstanceId(), processInfo.getGroupId());
        status.setState(ProcessState.RUNNING);

        Instant now = clock.instant();
        status.setLastStartUtcStamp(now);
        // For example, a start at 10:00:00 with the 300 s default projects 10:05:00.
        status.setNextStartUtcStamp(now.plusSeconds(timeWindowSeconds));

        processStatusDAO.updateProcessStatus(status);
    }

    @Override
    public void onProcessingFinish(ProcessInfo processInfo) {
        ProcessStatus status = processStatusDAO.getProcessStatus(processInfo.getInstanceId(), processInfo.getGroupId());
        status.setState(ProcessState.SCHEDULED);
        // This needs a last start stamp; without one, Duration.between throws
        // NullPointerException. For example, 90500 ms elapsed gives 90.5 s.
        double duration = Duration.between(status.getLastStartUtcStamp(), clock.instant()).toMillis() / 1000.0;
        status.setLastRunDuration(duration);

        processStatusDAO.updateProcessStatus(status);
    }

    @Override
    public void onShutdown(ProcessInfo processInfo) {
        ProcessStatus status = processStatusDAO.getProcessStatus(processInfo.getInstanceId(), processInfo.getGroupId());
        status.setState(ProcessState.STOPPED);

        processStatusDAO.updateProcessStatus(status);
    }

    @Override
    public void onInitialProcessingScheduled(ProcessInfo processInfo, Instant startUtcStamp) {
        ProcessStatus status = processStatusDAO.getProcessStatus(processInfo.getInstanceId(), processInfo.getGroupId());
        status.setState(ProcessState.SCHEDULED);

        // An existing last start is kept; only a status with no last start takes the scheduled
        // instant.
        if (status.getLastStartUtcStamp() == null) {
            status.setLastStartUtcStamp(startUtcStamp);
        }

        status.setNextStartUtcStamp(startUtcStamp);

        processStatusDAO.updateProcessStatus(status);
    }
}
