package cern.nxcals.ds.importer.producer;

import cern.nxcals.ds.importer.common.model.BatchData;

import java.util.function.Function;

/**
 * Converts batch data before pushing it to NXCALS.
 *
 * @param <T> input data type
 * @param <R> output data type
 */
interface BatchConverter<T, R> extends Function<BatchData<T>, BatchData<R>> {

}
