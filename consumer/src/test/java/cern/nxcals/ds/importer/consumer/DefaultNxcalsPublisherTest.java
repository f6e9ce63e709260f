/*
 * Checks DefaultNxcalsPublisher against a mocked Publisher whose publishAsync answers from the
 * failures deque: each queued exception fails one call, and after that calls succeed. The two
 * Runnable::run arguments run tasks on the calling thread, so each readAndPublish call is one step
 * the test can observe. send returns a future that completes with the batch's publication result.
 */
package cern.nxcals.ds.importer.consumer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.client.Publisher;
import cern.nxcals.client.Result;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DefaultNxcalsPublisherTest {
    private final SimpleMeterRegistry registry = new SimpleMeterRegistry();
    /**
     * The outcomes of the next publications in order; once empty, publications succeed.
     */
    private final Deque<RuntimeException> failures = new ArrayDeque<>();
    @SuppressWarnings("unchecked")
    private final Publisher<ImmutableData> nxcals = mock(Publisher.class);
    private final DefaultNxcalsPublisher publisher = new DefaultNxcalsPublisher(new BlockingQueueChannel(10), nxcals,
            () -> 10, Runnable::run, Runnable::run, new PublisherStatsCollector(registry));

    @BeforeEach
    void setUp() {
        // The answer is chosen per call, so the same stub gives a failed future while failures
        // holds entries and a completed one afterwards.
        when(nxcals.publishAsync(any(), any())).thenAnswer(invocation -> failures.isEmpty()
                ? CompletableFuture.completedFuture(mock(Result.class))
                : CompletableFuture.failedFuture(failures.poll()));
    }

    /**
     * Two records with variable names a and b and timestamps 1 and 2; failure messages name the
     * first record, as in "a at 1".
     */
    private static BatchDataX batch(String id) {
        return new BatchDataX(id, Arrays.asList(
                ImmutableData.builder().add("variable_name", "a").add("timestamp", 1L).build(),
                ImmutableData.builder().add("variable_name", "b").add("timestamp", 2L).build()));
    }

    @Test
    void retriesARetryableFailureUntilTheBatchIsSent() throws InterruptedException {
        failures.add(new RuntimeException("timeout"));
        CompletableFuture<BatchPublicationResult> result = publisher.send(batch("b1"));

        publisher.readAndPublish();
        // The timeout failed the first attempt, so the batch is still pending and counted as
        // retried.
        assertThat(result).isNotDone();
        publisher.readAndPublish();

        assertThat(result.join().getCause()).isNull();
        assertThat(registry.counter("winccoa.consumer.records.retried").count()).isEqualTo(1);
        // Sent counts records, not batches: here the two records of b1.
        assertThat(registry.counter("winccoa.consumer.records.sent").count()).isEqualTo(2);
    }

    @Test
    void refusesABatchIdThatIsStillPending() throws InterruptedException {
        publisher.send(batch("b1"));

        // The first b1 has not been read yet, so its id is still pending.
        assertThatThrownBy(() -> publisher.send(batch("b1"))).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void endsTheBatchOnANonRetryableCauseDownTheChain() throws InterruptedException {
        // The IllegalArgumentException sits under a RuntimeException, so the cause chain is
        // searched, not only the outer exception.
        failures.add(new RuntimeException(new IllegalArgumentException("bad value")));
        CompletableFuture<BatchPublicationResult> result = publisher.send(batch("b1"));

        publisher.readAndPublish();

        assertThat(result.join().getCause()).hasMessageStartingWith("Cannot send data for a at 1 due to")
                .hasRootCauseInstanceOf(IllegalArgumentException.class);
        assertThat(registry.counter("winccoa.consumer.records.retried").count()).isZero();
    }
}
