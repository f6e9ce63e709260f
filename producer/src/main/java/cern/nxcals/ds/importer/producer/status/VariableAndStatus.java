package cern.nxcals.ds.importer.producer.status;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

/**
 * Wrapper class for variable status value.
 * Equality is based on the variable id only.
 */
@Value
@EqualsAndHashCode(of = "variableId")
public class VariableAndStatus {
    /**
     * Equality uses only this id, so sets keep one status per variable.
     */
    private final long variableId;

    @NonNull
    private final String status;
}
