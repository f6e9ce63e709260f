/*
 * Four statuses a variable change can hold: new, locked, error or done.
 */
package cern.nxcals.ds.importer.common.model;

public enum VariableChangeStatus {
    NEW,
    LOCKED,
    ERROR,
    DONE
}
