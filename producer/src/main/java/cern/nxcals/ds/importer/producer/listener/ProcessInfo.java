/*
 * Immutable pair of instance and group ids identifying a producer process; Lombok @Data adds
 * getters, equals, hashCode and toString.
 */
package cern.nxcals.ds.importer.producer.listener;

import lombok.Data;

@Data
public class ProcessInfo {
    private final int instanceId;
    private final int groupId;

    public ProcessInfo(int instanceId, int groupId) {
        this.instanceId = instanceId;
        this.groupId = groupId;
    }
}
