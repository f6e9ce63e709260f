/*
 * Declares an asynchronous publisher that sends one batch of immutable data and reports its
 * publication result.
 */
package cern.nxcals.ds.importer.common;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import java.util.concurrent.CompletableFuture;

public interface NxcalsPublisher <T extends BatchData<ImmutableData>> {
    /**
     * The returned future completes with the batch's result; InterruptedException means the
     * calling thread was interrupted.
     */
    CompletableFuture<BatchPublicationResult> send(T batch) throws InterruptedException;
}
