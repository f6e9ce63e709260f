/*
 * Immutable pair of a serializable id and a record collection, stored as passed without copying;
 * subclasses such as BatchDataX fix the record type.
 */
package cern.nxcals.ds.importer.common.model;

import java.io.Serializable;
import java.util.Collection;

/**
 * A batch of records under one id.
 */
public class BatchData<T> {
    private final Serializable id;
    private final Collection<T> data;

    public BatchData(Serializable id, Collection<T> data) {
        this.id = id;
        this.data = data;
    }

    public Serializable getId() {
        return id;
    }

    public Collection<T> getData() {
        return data;
    }
}
