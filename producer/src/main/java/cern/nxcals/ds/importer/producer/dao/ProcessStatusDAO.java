package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.producer.model.ProcessStatus;

/**
 * Keeps the status of each transfer job and group.
 */
public interface ProcessStatusDAO {
    /**
     * Returns the stored status, creating it when there is none.
     */
    ProcessStatus getProcessStatus(int instanceId, int groupId);

    void updateProcessStatus(ProcessStatus processStatus);
}
