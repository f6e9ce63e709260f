/*
 * Registration states of a variable: new, entity registered or variable registered.
 */
package cern.nxcals.ds.importer.common.model;

public enum VariableStatus {
    NEW,
    REGISTERED_ENTITY,
    REGISTERED_VARIABLE
}
