/*
 * Drives collectAndProcess for metadata 7 with a mocked processor whose futures the test completes
 * by hand. It checks that the stored batch info and the variable lock advance only over an
 * unbroken leading run of published windows. It also checks that a read error ends the run, and
 * that an exception thrown while reading does not stop a later run on the same metadata. Both
 * executors run tasks inline, so every read and send has happened by the time collectAndProcess
 * returns. The clock is fixed 1200 s after START and windows are 300 s long.
 */
package cern.nxcals.ds.importer.producer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;
import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.dao.MetadataDAO;
import cern.nxcals.ds.importer.producer.listener.DataProducerListener;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.status.BatchInfo;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class DataProducerTest {
    private static final Instant START = Instant.parse("2026-01-01T10:00:00Z");
    /**
     * The metadata whose stamp START is where the first window begins.
     */
    private final Metadata md = new Metadata(7, "data", START);
    private final MetadataDAO metadataDAO = mock(MetadataDAO.class);
    private final BatchDAO batchDAO = mock(BatchDAO.class);
    private final DataProcessor processor = mock(DataProcessor.class);
    private final List<BatchDataX> sent = new ArrayList<>();
    private final List<CompletableFuture<BatchPublicationResult>> pending = new ArrayList<>();
    private DataProducer producer;

    @BeforeEach
    void setUp() {
        when(metadataDAO.getMetadata(7)).thenReturn(Collections.singletonList(md));
        // Each processed batch is recorded in sent, and its future in pending, at the same index.
        when(processor.process(any())).thenAnswer(invocation -> {
            sent.add(invocation.getArgument(0));
            CompletableFuture<BatchPublicationResult> future = new CompletableFuture<>();
            pending.add(future);
            return future;
        });
        Executor direct = Runnable::run;
        // Windows end at 10:05, 10:10 and 10:15; 10:20 is now, so it is not read.
        producer = new DataProducer(direct, direct, processor, metadataDAO, batchDAO, mock(DataProducerListener.class),
                Clock.fixed(START.plusSeconds(1200), ZoneOffset.UTC), new ProducerStatsCollector(new SimpleMeterRegistry()),
                new PublicationStatusManagerImpl());
        producer.setTimeWindowSeconds(300);
    }

    /**
     * Stubs the read of the window ending endMinute minutes after START and starting 300 s
     * earlier; window(10, ...) covers 10:05 to 10:10. An error window has no data and the error
     * flag set.
     */
    private void window(int endMinute, boolean inError) {
        Instant to = START.plusSeconds(endMinute * 60L);
        Instant from = to.minusSeconds(300);
        List<VariableData> data = inError ? Collections.emptyList() : Collections.singletonList(VariableData.builder()
                .variableId(1).name("v").group("g").value(1).stamp(to).status(VariableStatus.NEW).build());
        // The eq matchers tie each stub to one exact window, so every window gets its own batch.
        when(batchDAO.getBatchFor(any(), eq(from), eq(to)))
                .thenReturn(new BatchDAO.Batch(md, from, to, new BatchData<>(UUID.randomUUID(), data), Duration.ZERO, inError));
    }

    /**
     * Completes the index-th sent batch successfully, using its own id.
     */
    private void publish(int index) {
        pending.get(index).complete(new BatchPublicationResult(sent.get(index).getId(), null));
    }

    @Test
    void stampMovesOnlyToTheEndOfTheLeadingRunOfFinishedWindows() {
        window(5, false);
        window(10, false);
        window(15, false);
        producer.collectAndProcess(7);
        // The windows ending at 10:05, 10:10 and 10:15 are all read and sent before any of them is
        // published.
        assertThat(sent).hasSize(3);

        // The second window is published before the first, so nothing may be stored yet.
        publish(1);
        verify(batchDAO, never()).updateBatchInfo(any());

        // With window 0 published, windows 0 and 1 form the leading run: both untils are stored
        // together and the lock moves to 10:10 (START + 600 s).
        publish(0);
        ArgumentCaptor<PublicationStatusManagerImpl.PublicationStatus> status =
                ArgumentCaptor.forClass(PublicationStatusManagerImpl.PublicationStatus.class);
        verify(batchDAO).updateBatchInfo(status.capture());
        assertThat(status.getValue().getPublishedBatches()).extracting(BatchInfo::getUntil)
                .containsExactlyInAnyOrder(START.plusSeconds(300), START.plusSeconds(600));
        verify(metadataDAO).lockVariablesForChangesIfNeeded(md, START.plusSeconds(600));

        // Window 2 extends the run, so the lock moves on to 10:15.
        publish(2);
        verify(metadataDAO).lockVariablesForChangesIfNeeded(md, START.plusSeconds(900));
    }

    @Test
    void readErrorStopsTheRunWithoutMovingTheStampPastIt() {
        window(5, false);
        // The read of the 10:10 window reports an error, so the run stops there and the 10:15
        // window is never sent.
        window(10, true);
        window(15, false);
        producer.collectAndProcess(7);
        assertThat(sent).hasSize(1);

        publish(0);
        verify(metadataDAO).lockVariablesForChangesIfNeeded(md, START.plusSeconds(300));
        verify(metadataDAO, never()).lockVariablesForChangesIfNeeded(md, START.plusSeconds(900));
    }

    @Test
    void aReadLoopThatThrowsLeavesTheMetadataFreeForTheNextRun() {
        // Every read throws during this first run.
        when(batchDAO.getBatchFor(any(), any(), any())).thenThrow(new IllegalStateException("connection lost"));
        producer.collectAndProcess(7);

        // reset drops the throwing stub, so the three windows read normally; sending all three
        // shows that the failed run did not block metadata 7.
        reset(batchDAO);
        window(5, false);
        window(10, false);
        window(15, false);
        producer.collectAndProcess(7);
        assertThat(sent).hasSize(3);
    }
}
