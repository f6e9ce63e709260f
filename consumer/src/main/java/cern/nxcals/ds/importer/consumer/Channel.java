/*
 * Contract for accepting a whole batch and draining its records, up to a limit, into a collection.
 */
package cern.nxcals.ds.importer.consumer;

import cern.nxcals.ds.importer.common.model.BatchData;

import java.util.Collection;

public interface Channel<P, T extends BatchData<P>, K extends BatchRecord<P>> {

    void put(T batch) throws InterruptedException;

    int drainTo(Collection<? super K> collection, int maxElements);
}
