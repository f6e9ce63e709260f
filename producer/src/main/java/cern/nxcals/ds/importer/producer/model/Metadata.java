/*
 * Holds a group's data table name and the time it was last checked, plus a mutable lockedDue
 * throwable that equals and hashCode ignore. checkedAt returns a fresh copy with a new stamp, and
 * that copy has no lockedDue.
 */
package cern.nxcals.ds.importer.producer.model;

import java.time.Instant;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode(exclude = "lockedDue")
public class Metadata {
    private final int groupId;
    @NonNull
    private final String dataTableName;
    @NonNull
    private final Instant lastCheckedUtcStamp;
    @Getter
    @Setter
    private Throwable lockedDue;

    public Metadata checkedAt(Instant stamp) {
        return new Metadata(groupId, dataTableName, stamp);
    }

    public Metadata(int groupId, @NonNull String dataTableName, @NonNull Instant lastCheckedUtcStamp) {
        this.groupId = groupId;
        this.dataTableName = dataTableName;
        this.lastCheckedUtcStamp = lastCheckedUtcStamp;
    }

    public int getGroupId() {
        return groupId;
    }

    @NonNull
    public String getDataTableName() {
        return dataTableName;
    }

    @NonNull
    public Instant getLastCheckedUtcStamp() {
        return lastCheckedUtcStamp;
    }
}
