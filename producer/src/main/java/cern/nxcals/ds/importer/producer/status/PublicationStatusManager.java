package cern.nxcals.ds.importer.producer.status;

import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Instant;
import java.util.Collection;

/**
 * Publication Status Manager.
 * 
 */
public interface PublicationStatusManager {

    /**
     * Adds a published batch for specified metadata.
     * 
     * @param metadata
     *            the metadata for which the batch has been published
     * @param batch
     *            the published batch
     */
    void addPublishedBatch(Metadata metadata, BatchDAO.Batch batch);

    /**
     * Returns the actual publication status for the specified metadata. The status is built from the batches whose
     * 'until date' is not after the specified until date.
     * 
     * @param metadata
     *            the metadata for which the status is computed
     * @param until
     *            only the batches with an until date up to and including this time are considered
     * @return the publication status for the specified metadata
     */
    PublicationStatusManagerImpl.PublicationStatus getPublicationStatus(Metadata metadata, Instant until);

    /**
     * removes the specified processed batches for the specified meta data.
     * 
     * @param meta
     *            the metadata from which the batches are removed
     * @param processedBatches
     *            processed batches to be removed
     */
    void removePublishedBatches(Metadata meta, Collection<BatchInfo> processedBatches);

    /**
     * Remove all information related to a metadata.
     * 
     * @param meta
     *            the metadata for which all information is removed
     */
    void remove(Metadata meta);
}
