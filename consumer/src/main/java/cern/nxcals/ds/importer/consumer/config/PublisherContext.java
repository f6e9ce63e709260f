/*
 * Wires the consumer's publishing pipeline: a bounded, size-gauged queue channel that holds single
 * records, a Publisher chosen by Spring profile, a fixed-size executor for NXCALS publication
 * backed by its own bounded queue, a supplier of that queue's free capacity, and a separate
 * handler executor for completions and retries. The supplier and the executor must see the same
 * queue bean, which lets the channel reader size each drain to what the executor can still accept.
 * Sizes and thread counts come from properties, with the defaults shown.
 */
package cern.nxcals.ds.importer.consumer.config;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.client.Publisher;
import cern.nxcals.client.PublisherFactory;
import cern.nxcals.client.Result;
import cern.nxcals.ds.importer.common.Utils;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.consumer.BatchRecordDataX;
import cern.nxcals.ds.importer.consumer.BlockingQueueChannel;
import cern.nxcals.ds.importer.consumer.Channel;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
public class PublisherContext {
    private static final Logger log = LoggerFactory.getLogger(PublisherContext.class);
    private static final String CHANNEL_SIZE = "winccoa.consumer.channel.size";

    /**
     * Capacity is counted in records, not batches, because the channel stores one entry per
     * record. Once it holds 50000 records, send blocks until the reader drains some.
     */
    @Value("${nxcals.publisher.blocking.channel.size:50000}")
    private int blockingChannelSize;
    /**
     * This property has no default, so context startup fails if it is not set.
     */
    @Value("${nxcals.publisher.datasource.system}")
    private String nxcalsSystem;
    @Value("${nxcals.publisher.threads.count:10}")
    private int nxcalsExecutorNumberOfThreads;
    @Value("${nxcals.publisher.queue.size:100000}")
    private int nxcalsExecutorQueueSize;
    @Value("${nxcals.publisher.handler.threads.count:2}")
    private int nxcalsHandlerNumberOfThreads;


    @Bean
    public Channel<ImmutableData, BatchDataX, BatchRecordDataX> blockingBoundedQueueWithMetrics(MeterRegistry registry) {
        // Publishes the queue's current size as a gauge named CHANNEL_SIZE. It returns the queue
        // it was given, so the channel fills the very collection being measured.
        BlockingQueue<BatchRecordDataX> queue = registry.gaugeCollectionSize(CHANNEL_SIZE, Tags.empty(),
                new ArrayBlockingQueue<>(blockingChannelSize));
        return new BlockingQueueChannel(queue);
    }

    @Bean
    @Profile("local")
    public Publisher<ImmutableData> fakePublisher() {
        // Under the local profile, every publication completes at once with one shared Result, so
        // each record is counted as sent immediately. With none of the three profiles active, no
        // Publisher bean is defined here.
        return new Publisher<ImmutableData>() {
            private static final String LOG_MESSAGE = "Fake publication of {}";
            private final Result result = new Result() {
            };

            @Override
            public Result publish(ImmutableData data) {
                log.trace(LOG_MESSAGE, data);
                return result;
            }

            @Override
            public CompletableFuture<Result> publishAsync(ImmutableData data) {
                log.trace(LOG_MESSAGE, data);
                return CompletableFuture.completedFuture(result);
            }

            @Override
            public CompletableFuture<Result> publishAsync(ImmutableData data, Executor executor) {
                log.trace(LOG_MESSAGE, data);
                return CompletableFuture.completedFuture(result);
            }

            public void close() throws IOException {
                /* nothing to close */
            }
        };
    }


    @Bean
    @Profile({"nxcals-pro", "nxcals-testbed"})
    public Publisher<ImmutableData> nxcalsPublisher() {
        return PublisherFactory.newInstance().createPublisher(nxcalsSystem, Function.identity());
    }

    @Bean(destroyMethod = "shutdown")
    public ExecutorService nxcalsExecutor() {
        // Core and maximum sizes are equal, so the pool runs a fixed number of threads. Work
        // beyond them waits in the bounded queue, and submissions to a full queue are rejected.
        return new ThreadPoolExecutor(
                //Fixed number of threads
                nxcalsExecutorNumberOfThreads, nxcalsExecutorNumberOfThreads,
                2, TimeUnit.MINUTES,
                nxcalsExecutorQueue(),
                Utils.createThreadFactory("nxcals-executor-%d"));
    }

    //You need a bounded queue here, otherwise, there is the risk that the
    //ThreadPoolExecutor will enqueue an unlimited amount of requests while
    //the publisher continues to let new ones in.
    @Bean
    BlockingQueue nxcalsExecutorQueue() {
        return new ArrayBlockingQueue<>(nxcalsExecutorQueueSize);
    }

    @Bean
    public Supplier<Integer> nxcalsExecutorQueueRemainingSizeSupplier() {
        // Inside a @Configuration class, Spring routes this call to the singleton bean, so it
        // reads the same queue that nxcalsExecutor uses. For example, with 99200 of 100000 slots
        // taken, the reader drains at most 800 records in that round.
        return () -> nxcalsExecutorQueue().remainingCapacity();
    }

    @Bean(destroyMethod = "shutdown")
    public ExecutorService nxcalsHandler() {
        // The queue is unbounded, so execute here is never rejected for lack of space. Republish
        // and result handling can always be queued. With an unbounded queue the pool never grows
        // past its core size, so the core size is the configured thread count.
        return new ThreadPoolExecutor(nxcalsHandlerNumberOfThreads, nxcalsHandlerNumberOfThreads,
                2, TimeUnit.MINUTES,
                new LinkedBlockingDeque<>(),
                Utils.createThreadFactory("nxcals-handler-%d"));
    }
}
