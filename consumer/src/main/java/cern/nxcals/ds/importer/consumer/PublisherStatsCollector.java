/*
 * Registers four Micrometer counters once, at construction, and each method bumps one of them:
 * batches accepted, records handed to publishing, records retried, and records confirmed sent. The
 * methods are package-private, so only code in this package can increment them.
 */
package cern.nxcals.ds.importer.consumer;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.stereotype.Component;

@Component
public class PublisherStatsCollector {
    private static final String PUBLISH_BATCH_COUNT = "winccoa.consumer.batch.counter";
    /**
     * SEND is bumped before each publish attempt and SENT only after a record's publication
     * succeeds. The two names differ by a single letter.
     */
    private static final String PUBLISH_RECORDS_SEND = "winccoa.consumer.records.send";
    private static final String PUBLISH_RECORDS_SENT = "winccoa.consumer.records.sent";
    private static final String PUBLISH_RECORDS_RETRIED = "winccoa.consumer.records.retried";

    private final Counter batchCounter;
    private final Counter sendRecordsCounter;
    private final Counter retryRecordsCounter;
    private final Counter sentRecordsCounter;

    /**
     * registry.counter returns the counter for a name, registering it on first use, so each field
     * holds its meter for the bean's lifetime.
     */
    public PublisherStatsCollector(MeterRegistry registry) {
        batchCounter = registry.counter(PUBLISH_BATCH_COUNT);
        sendRecordsCounter = registry.counter(PUBLISH_RECORDS_SEND);
        retryRecordsCounter = registry.counter(PUBLISH_RECORDS_RETRIED);
        sentRecordsCounter = registry.counter(PUBLISH_RECORDS_SENT);
    }

    void batch() {
        batchCounter.increment();
    }

    void sendRecord() {
        sendRecordsCounter.increment();
    }

    void retryRecord() {
        retryRecordsCounter.increment();
    }

    void sentRecord() {
        sentRecordsCounter.increment();
    }

}
