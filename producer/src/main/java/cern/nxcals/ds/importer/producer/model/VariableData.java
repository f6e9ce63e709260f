/*
 * Immutable reading of one variable: id, name, group, numeric value, timestamp and status. Built
 * through the Lombok builder, whose build rejects null for the @NonNull fields.
 */
package cern.nxcals.ds.importer.producer.model;

import cern.nxcals.ds.importer.common.model.VariableStatus;

import java.time.Instant;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

@Builder
@Data
public class VariableData {
    private final long variableId;
    @NonNull
    private final String name;
    @NonNull
    private final String group;
    private final double value;
    @NonNull
    private final Instant stamp;
    @NonNull
    private final VariableStatus status;
}
