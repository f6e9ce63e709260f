/*
 * Keeps Micrometer meters per transfer group: counters for records read, read errors and publish
 * errors, a timer for read time, and a gauge for whether the group is active. Each method builds
 * the group tag with tagsOf. The registry returns the meter already registered under the same name
 * and tags, so repeated calls for a group add to one meter.
 */
package cern.nxcals.ds.importer.producer;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/**
 * Micrometer meters for the producer, tagged by transfer group. "active" is 1 while the group is
 * scheduled and 0 once it is shut down.
 */
@Component
public class ProducerStatsCollector {
    private static final String GROUP_ACTIVE = "winccoa.producer.group.active";
    private static final String READ_RECORDS = "winccoa.producer.records.read";
    private static final String READ_TIME = "winccoa.producer.read.time";
    private static final String READ_ERRORS = "winccoa.producer.read.errors";
    private static final String PUBLISH_ERRORS = "winccoa.producer.publish.errors";
    private static final String GROUP_TAG = "group";

    private final MeterRegistry registry;
    /**
     * Gauges only hold their value weakly, so the values are kept here.
     */
    private final Map<Integer, AtomicInteger> activeGroups = new ConcurrentHashMap<>();

    public ProducerStatsCollector(MeterRegistry registry) {
        this.registry = registry;
    }

    void groupActive(int groupId, boolean active) {
        // computeIfAbsent registers the gauge once per group. gauge returns the AtomicInteger it
        // was given, so the map holds the very object the gauge reads, and set changes the
        // reported value; e.g. groupActive(910, true) reports 1.
        activeGroups.computeIfAbsent(groupId,
                id -> registry.gauge(GROUP_ACTIVE, tagsOf(id), new AtomicInteger()))
                .set(active ? 1 : 0);
    }

    void readRecords(int groupId, int count) {
        // Increments by count, so a read of 0 rows leaves the total unchanged but still registers
        // the counter.
        registry.counter(READ_RECORDS, tagsOf(groupId)).increment(count);
    }

    void readTime(int groupId, long millis) {
        registry.timer(READ_TIME, tagsOf(groupId)).record(millis, TimeUnit.MILLISECONDS);
    }

    void readError(int groupId) {
        registry.counter(READ_ERRORS, tagsOf(groupId)).increment();
    }

    void publishError(int groupId) {
        registry.counter(PUBLISH_ERRORS, tagsOf(groupId)).increment();
    }

    private static Tags tagsOf(int groupId) {
        return Tags.of(GROUP_TAG, String.valueOf(groupId));
    }
}
