package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Instant;
import java.util.Collection;

/**
 * Reads and updates the archive data tables to transfer for each group.
 */
public interface MetadataDAO {
    /**
     * Every metadata entry of the group; an entry locked by an earlier failure carries its reason.
     */
    Collection<Metadata> getMetadata(int groupId);

    /**
     * Stores the metadata's lockedDue reason and the stamp until which all publications finished.
     */
    void lockMetadata(Metadata metadata, Instant lastFinishedStamp);

    /**
     * Locks the new changes of the group's variables that are due until the given stamp.
     */
    void lockVariablesForChangesIfNeeded(Metadata metadata, Instant until);
}
