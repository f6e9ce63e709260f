/*
 * Three lifecycle states a process can report: running, scheduled or stopped.
 */
package cern.nxcals.ds.importer.common.model;

public enum ProcessState {
    RUNNING,
    SCHEDULED,
    STOPPED
}
