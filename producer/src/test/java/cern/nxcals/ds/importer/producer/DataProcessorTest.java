/*
 * Checks that the processor splits an incoming batch into sub-batches of the configured size,
 * hands each to the send function given to its constructor, and completes one overall future. That
 * future completes once every sub-batch has succeeded, or at the first failure, and the
 * processor's per-batch bookkeeping must be gone afterwards. The send function records each
 * sub-batch and returns a future that the test completes by hand through complete(), so the test
 * controls the order and the thread of each completion. Before each test, five records are
 * processed with a batch size of 2.
 */
package cern.nxcals.ds.importer.producer;

import static org.assertj.core.api.Assertions.assertThat;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class DataProcessorTest {
    /**
     * Kept index-aligned with pending: the i-th sub-batch sent is answered by the i-th future.
     */
    private final List<BatchDataX> sent = new ArrayList<>();
    private final List<CompletableFuture<BatchPublicationResult>> pending = new ArrayList<>();
    private final DataProcessor processor = new DataProcessor(batch -> {
        sent.add(batch);
        CompletableFuture<BatchPublicationResult> future = new CompletableFuture<>();
        pending.add(future);
        return future;
    });
    private CompletableFuture<BatchPublicationResult> result;

    @BeforeEach
    void processFiveRecordsInSubBatchesOfTwo() {
        // The size has to be set before process is called; five records in groups of 2 give
        // sub-batches of 2, 2 and 1.
        processor.setBatchSize(2);
        result = processor.process(new BatchDataX("batch", Collections.nCopies(5, ImmutableData.builder().build())));
    }

    /**
     * Answers sub-batch n with a result carrying that sub-batch's own id, as a publisher would; a
     * null cause means success.
     */
    private void complete(int subBatch, Throwable cause) {
        pending.get(subBatch).complete(new BatchPublicationResult(sent.get(subBatch).getId(), cause));
    }

    /**
     * Reads the processor's private map through reflection; an empty map means no entry was left
     * behind for a finished batch.
     */
    private void assertNothingKept() {
        assertThat((Map<?, ?>) ReflectionTestUtils.getField(processor, "subBatchesByDataId")).isEmpty();
    }

    @Test
    void splitsIntoSubBatchesAndCompletesWhenAllSucceed() {
        assertThat(sent).extracting(batch -> batch.getData().size()).containsExactly(2, 2, 1);
        assertThat(sent).extracting(BatchDataX::getId).doesNotHaveDuplicates();

        // Completing out of order (2, then 0) must not finish the batch while sub-batch 1 is still
        // open.
        complete(2, null);
        complete(0, null);
        assertThat(result).isNotDone();
        complete(1, null);

        // The overall result carries the caller's batch id, not the id of any sub-batch.
        assertThat(result.join().getBatchId()).isEqualTo("batch");
        assertThat(result.join().getCause()).isNull();
        assertNothingKept();
    }

    @Test
    void completesOnTheFirstFailure() {
        RuntimeException failure = new RuntimeException("rejected");
        // The failure of sub-batch 1 completes the result at once, while 0 and 2 are still
        // pending.
        complete(1, failure);

        assertThat(result.join().getCause()).isSameAs(failure);
        // Later completions, including a second failure, must not replace the first cause.
        complete(0, null);
        complete(2, new RuntimeException("later"));
        assertThat(result.join().getCause()).isSameAs(failure);
        assertNothingKept();
    }

    @Test
    void aFailureRacingASuccessOnAnotherThreadIsNotLost() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try {
            // Many repetitions, so that the two completions land in both orders and also overlap.
            for (int i = 0; i < 2000; i++) {
                // Cleared so that indices 0 and 1 refer to this run; four records in groups of 2
                // give exactly two sub-batches.
                sent.clear();
                pending.clear();
                result = processor.process(new BatchDataX(i, Collections.nCopies(4, ImmutableData.builder().build())));
                RuntimeException failure = new RuntimeException("rejected");
                // Both tasks wait here and are released together, so the failure and the success
                // race.
                CyclicBarrier barrier = new CyclicBarrier(2);
                Future<?> failing = threads.submit(() -> {
                    barrier.await();
                    complete(0, failure);
                    return null;
                });
                Future<?> succeeding = threads.submit(() -> {
                    barrier.await();
                    complete(1, null);
                    return null;
                });
                // get() rethrows anything a task threw, so an error inside complete fails the
                // test.
                failing.get();
                succeeding.get();
                assertThat(result.join().getCause()).as("run %d", i).isSameAs(failure);
            }
        } finally {
            threads.shutdownNow();
        }
    }
}
