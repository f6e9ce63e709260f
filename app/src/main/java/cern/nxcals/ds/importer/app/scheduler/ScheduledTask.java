/*
 * Starts periodic data collection once per transfer group on the data-check pool, spreading the
 * groups' start times across one batch window. After construction, run tells the producer when
 * each group's first run is due and then schedules it to repeat every window. At destruction, the
 * producer is shut down for each group.
 */
package cern.nxcals.ds.importer.app.scheduler;

import cern.nxcals.ds.importer.producer.DataProducer;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ScheduledTask {
    private static final Logger log = LoggerFactory.getLogger(ScheduledTask.class);

    private final ScheduledExecutorService executor;
    private final DataProducer dataProducer;
    private final Set<Integer> transferGroupIds;

    // We want to collect data based on the batch window size.
    @Value("${winccoa.producer.batch.window.seconds:300}")
    private int schedulerDelay;

    @Autowired
    public ScheduledTask(@Qualifier("dataCheckExecutor") ScheduledExecutorService executor,
                         DataProducer dataProducer,
                         @Value("${winccoa.producer.transfer.group.ids}") Set<Integer> transferGroupIds) {
        this.executor = Objects.requireNonNull(executor);
        this.dataProducer = Objects.requireNonNull(dataProducer);
        this.transferGroupIds = transferGroupIds;
    }

    @PostConstruct
    public void run() {
        // Try to put the tasks for different transfer groups as evenly as possible
        int delayGap = schedulerDelay / transferGroupIds.size();

        // The lambda cannot change a local int, so the index is kept in an AtomicInteger.
        AtomicInteger counter = new AtomicInteger(0);
        transferGroupIds.forEach(groupId -> {
            long initialDelay = (long) counter.getAndIncrement() * delayGap;

            // The delay is in seconds, so it is converted to milliseconds to report the same time
            // the executor will use.
            Instant scheduledAt = Instant.now().plusMillis(initialDelay * 1000);
            dataProducer.initialDataProcessingScheduled(groupId, scheduledAt);

            executor.scheduleAtFixedRate(() -> {
                // A periodic task that throws is never run again, so catching here keeps the group
                // scheduled after a failed run.
                try {
                dataProducer.collectAndProcess(groupId);
                } catch (Exception e) {
                    log.error("Error while collecting and processing data", e);
                }
            }, initialDelay, schedulerDelay, TimeUnit.SECONDS);
        });
    }

    @PreDestroy
    public void shutdown() {
        // Stops the producer only; the executor is shut down through its bean destroy method.
        transferGroupIds.forEach(dataProducer::shutdown);
    }
}
