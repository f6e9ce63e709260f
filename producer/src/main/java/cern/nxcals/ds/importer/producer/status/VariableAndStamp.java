package cern.nxcals.ds.importer.producer.status;

import java.sql.Timestamp;

import lombok.NonNull;
import lombok.Value;

/**
 * Wrapper class for variable and stamp values. The id of the variable is also stored.
 * 
 */
@Value
public class VariableAndStamp {
    private final long variableId;
    /**
     * Both stamps are required; Lombok throws NullPointerException on null.
     */
    @NonNull
    private final Timestamp lastLoggedStamp;
    @NonNull
    private final Timestamp lastCheckedStamp;
}
