/*
 * Checks that a BatchInfo built from one batch keeps the latest value and an audit row for each
 * variable. It also checks that PublicationStatus merges several BatchInfos into one latest stamp
 * per variable and into a single registration for each variable still marked NEW.
 */
package cern.nxcals.ds.importer.producer.status;

import static org.assertj.core.api.Assertions.assertThat;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PublicationStatusTest {
    private static final Instant START = Instant.parse("2026-01-01T10:00:00Z");

    /**
     * The value equals the offset in seconds, and the stamp is START plus that offset.
     */
    private static VariableData value(long id, int second, VariableStatus status) {
        return VariableData.builder().variableId(id).name("v" + id).group("g").value(second)
                .stamp(START.plusSeconds(second)).status(status).build();
    }

    /**
     * Wraps the values in a batch spanning START to START + untilSecond, with both log times set
     * to START, and returns its BatchInfo.
     */
    private static BatchInfo batch(int untilSecond, VariableData... data) {
        BatchDAO.Batch batch = new BatchDAO.Batch(new Metadata(1, "t", START), START, START.plusSeconds(untilSecond),
                new BatchData<>("id", Arrays.asList(data)), Duration.ZERO, false);
        batch.setLogStartTime(START);
        batch.setLogEndTime(START);
        return new BatchInfo(batch);
    }

    @Test
    void keepsTheLatestValuePerVariableAndRegistersNewVariablesOnce() {
        // Variable 1 appears twice, out of stamp order (250 s, then 100 s). Its latest value is
        // the 250 s one, and its audit row spans 100 s to 250 s with 2 records.
        BatchInfo first = batch(300, value(1, 250, VariableStatus.NEW), value(1, 100, VariableStatus.NEW),
                value(2, 40, VariableStatus.REGISTERED_ENTITY));
        // The later batch carries an older value for variable 1 (200 s), so the merge must go by
        // stamp and not by batch order.
        BatchInfo second = batch(600, value(1, 200, VariableStatus.NEW), value(2, 500, VariableStatus.REGISTERED_ENTITY));

        assertThat(first.getLastLoggedValues().get(1L).getStamp()).isEqualTo(START.plusSeconds(250));
        assertThat(first.getAuditData()).filteredOn(audit -> audit.getVariableId() == 1).singleElement()
                .satisfies(audit -> {
                    assertThat(audit.getFirstChecked()).isEqualTo(Timestamp.from(START.plusSeconds(100)));
                    assertThat(audit.getLastLogged()).isEqualTo(Timestamp.from(START.plusSeconds(250)));
                    assertThat(audit.getNoRecords()).isEqualTo(2);
                });

        // After the merge, variable 1 keeps 250 s from the first batch and variable 2 takes 500 s
        // from the second batch.
        PublicationStatusManagerImpl.PublicationStatus status =
                new PublicationStatusManagerImpl.PublicationStatus(Arrays.asList(first, second));
        assertThat(status.getLastLoggedValues()).extracting(VariableAndStamp::getVariableId, VariableAndStamp::getLastLoggedStamp)
                .containsExactlyInAnyOrder(
                        org.assertj.core.groups.Tuple.tuple(1L, Timestamp.from(START.plusSeconds(250))),
                        org.assertj.core.groups.Tuple.tuple(2L, Timestamp.from(START.plusSeconds(500))));
        // Variable 1 is NEW in both batches yet yields one REGISTERED_ENTITY row; variable 2,
        // already registered, yields none.
        assertThat(status.getRegisteredEntities()).containsExactly(
                new VariableAndStatus(1, VariableStatus.REGISTERED_ENTITY.name()));
    }
}
