/*
 * Drives the importer against the database one transfer group at a time. Each test clears its
 * group with reset, seeds variables, archive rows, variable changes and a metadata row, then calls
 * DataProducer.collectAndProcess and waits until the group's stored stamp reaches the expected
 * window end. Published records are counted from the lines written to RECORDS, whose path reaches
 * the publisher through a system property set in the static initializer. Every test uses its own
 * group and variable ids, so the tests share the database, the meter registry and the record file
 * without counting each other's rows.
 */
package cern.nxcals.ds.importer.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import cern.nxcals.client.PublisherFactory;
import cern.nxcals.ds.importer.producer.DataProducer;
import cern.nxcals.ds.importer.producer.dao.ProcessStatusDAO;
import cern.nxcals.ds.importer.producer.listener.DataProducerListener;
import cern.nxcals.ds.importer.producer.listener.ProcessInfo;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs the jobs against the local PostgreSQL, publishing through the NXCALS client stand-in to a file.
 */
@SpringBootTest(properties = {"spring.profiles.active=nxcals-testbed", "spring.jmx.enabled=false",
        "winccoa.producer.transfer.group.ids=910"})
class ImporterApplicationTest {
    // Holds the records of every test in this JVM run, so counts are taken per variable name
    // rather than per file.
    private static final Path RECORDS = Paths.get("target", "nxcals-test.records");

    static {
        try {
            // Removing the file at class initialization makes the counts start from zero for this
            // run.
            Files.deleteIfExists(RECORDS);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty(PublisherFactory.FILE_PROPERTY, RECORDS.toString());
    }

    // Truncated to the minute and moved 30 minutes back, e.g. 10:47:23 becomes 10:17:00, so every
    // seeded stamp, up to start plus 1200 seconds, lies before the current time.
    private final Instant start = Instant.now().truncatedTo(ChronoUnit.MINUTES).minus(30, ChronoUnit.MINUTES);

    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private DataProducer dataProducer;
    @Autowired
    private DataProducerListener listener;
    @Autowired
    private ProcessStatusDAO processStatusDAO;
    @Autowired
    private MeterRegistry registry;

    /**
     * Removes the rows of the group and creates its empty archive table archive_&lt;group&gt;.
     */
    private String reset(int group) {
        // Audit and change rows are found through the group's batches and variables, so they must
        // be deleted before those tables are emptied below.
        jdbc.update("delete from NXCALS_TRANSFER_AUDIT where session_id in "
                + "(select session_id from NXCALS_TRANSFER_BATCHES where group_id = ?)", group);
        jdbc.update("delete from NXCALS_TRANSFER_VARIABLE_CHANGES where variable_id in "
                + "(select variable_id from NXCALS_TRANSFER_VARIABLES where group_id = ?)", group);
        for (String table : Arrays.asList("NXCALS_TRANSFER_BATCHES", "NXCALS_TRANSFER_VARIABLES",
                "NXCALS_TRANSFER_METADATA", "NXCALS_TRANSFER_JOB_STATUSES")) {
            jdbc.update("delete from " + table + " where group_id = ?", group);
        }
        String table = "archive_" + group;
        // Dropping and recreating gives an empty archive_<group> table, e.g. archive_921, with the
        // variable_id, ts and value columns that the data query reads.
        jdbc.execute("drop table if exists " + table);
        jdbc.execute("create table " + table + " (variable_id bigint, ts timestamp, value double precision)");
        return table;
    }

    private void variable(int group, long id, String status) {
        // The status must be a VariableStatus name, as the batch DAO maps it with valueOf; the
        // name is v plus the id, e.g. v92101.
        jdbc.update("insert into NXCALS_TRANSFER_VARIABLES (variable_id, variable_name, arc_group, group_id, status) "
                + "values (?, ?, 'ARC', ?, ?)", id, "v" + id, group, status);
    }

    private void archive(String table, long variableId, Instant... stamps) {
        for (Instant stamp : stamps) {
            // Every value is 1.5; only the stamps decide which window a row falls in.
            jdbc.update("insert into " + table + " values (?, ?, 1.5)", variableId, Timestamp.from(stamp));
        }
    }

    private void metadata(int group, String table, Instant stamp, String lockedDue) {
        // Inserts by column position; a null lockedDue leaves the entry unlocked, and any text
        // locks it with that reason.
        jdbc.update("insert into NXCALS_TRANSFER_METADATA values (?, ?, ?, ?)", group, table, Timestamp.from(stamp), lockedDue);
    }

    private Instant stamp(int group) {
        return jdbc.queryForObject("select last_checked_utc_stamp from NXCALS_TRANSFER_METADATA where group_id = ?",
                Timestamp.class, group).toInstant();
    }

    private String state(int group) {
        return jdbc.queryForObject("select state from NXCALS_TRANSFER_JOB_STATUSES where group_id = ?", String.class, group);
    }

    // The trailing comma in the prefix keeps v92101 from also matching a variable such as v921010.
    private long published(long variableId) throws IOException {
        try (Stream<String> lines = Files.lines(RECORDS)) {
            return lines.filter(line -> line.startsWith("{variable_name=v" + variableId + ",")).count();
        }
    }

    private void runUntilStamp(int group, Instant stamp) {
        // The wait is on the stored stamp, which the batch DAO moves forward only once the
        // published batches are stored.
        dataProducer.collectAndProcess(group);
        await().atMost(Duration.ofSeconds(30)).until(() -> stamp(group).equals(stamp));
    }

    @Test
    void startSchedulesEachGroupAndShutdownStopsThem() {
        reset(900);
        reset(901);
        // A separate context without the test profile and with groups 900 and 901, used to check
        // the default profile and the job statuses of a plain start.
        ConfigurableApplicationContext app = new SpringApplicationBuilder(ImporterApplication.class)
                .run("--winccoa.producer.transfer.group.ids=900,901", "--spring.jmx.enabled=false");
        assertThat(app.getEnvironment().getActiveProfiles()).isEmpty();
        assertThat(app.getEnvironment().getDefaultProfiles()).containsExactly("local");
        await().atMost(Duration.ofSeconds(10)).until(() -> "SCHEDULED".equals(state(900)) && "SCHEDULED".equals(state(901)));

        app.close();
        // Checked right after close with no wait, so both statuses are expected to be STOPPED by
        // the time close returns.
        assertThat(state(900)).isEqualTo("STOPPED");
        assertThat(state(901)).isEqualTo("STOPPED");
    }

    @Test
    void transferPublishesTheArchivedRowsAndRecordsTheProgress() throws IOException {
        String table = reset(921);
        variable(921, 92101, "NEW");
        variable(921, 92102, "REGISTERED_VARIABLE");
        archive(table, 92101, start.plusSeconds(60), start.plusSeconds(120), start.plusSeconds(720));
        archive(table, 92102, start.plusSeconds(420));
        // The change of 92101 at start plus 180 seconds is due within this run; the change of
        // 92102 a day later is not.
        jdbc.update("insert into NXCALS_TRANSFER_VARIABLE_CHANGES values (92101, ?, 'NEW'), (92102, ?, 'NEW')",
                Timestamp.from(start.plusSeconds(180)), Timestamp.from(start.plus(1, ChronoUnit.DAYS)));
        metadata(921, table, start, null);

        // Expects the stored stamp to reach start plus 900 seconds, past the last seeded row at
        // plus 720.
        runUntilStamp(921, start.plusSeconds(900));

        assertThat(published(92101)).isEqualTo(3);
        assertThat(published(92102)).isEqualTo(1);
        // One audit row per variable and batch, in window order: the rows at plus 60 and plus 120
        // share a batch, and plus 420 and plus 720 come in later ones, giving 92101:2, 92102:1,
        // 92101:1.
        assertThat(jdbc.queryForList("select a.variable_id || ':' || a.no_records from NXCALS_TRANSFER_BATCHES b "
                + "join NXCALS_TRANSFER_AUDIT a on a.session_id = b.session_id where b.group_id = 921 "
                + "order by b.from_utc_stamp", String.class)).containsExactly("92101:2", "92102:1", "92101:1");
        // Only the NEW variable changes status; 92102 keeps REGISTERED_VARIABLE because the status
        // update applies only to NEW rows.
        assertThat(jdbc.queryForList("select status from NXCALS_TRANSFER_VARIABLES where group_id = 921 order by variable_id",
                String.class)).containsExactly("REGISTERED_ENTITY", "REGISTERED_VARIABLE");
        assertThat(jdbc.queryForObject("select last_logged_utc_stamp from NXCALS_TRANSFER_VARIABLES where variable_id = 92101",
                Timestamp.class)).isEqualTo(Timestamp.from(start.plusSeconds(720)));
        // The due change becomes LOCKED and the later one stays NEW; the id range limits the check
        // to this group's variables.
        assertThat(jdbc.queryForList("select status from NXCALS_TRANSFER_VARIABLE_CHANGES where variable_id > 92100 "
                + "and variable_id < 92200 order by variable_id", String.class)).containsExactly("LOCKED", "NEW");

        // The next run starts from the stored stamp and publishes only what is new.
        archive(table, 92101, start.plusSeconds(1020));
        runUntilStamp(921, start.plusSeconds(1200));
        // Four in all: the three from the first run plus the row at plus 1020, because rows at or
        // before the stored stamp are not read again.
        assertThat(published(92101)).isEqualTo(4);
    }

    @Test
    void rejectedRecordLocksTheMetadataAndALockedRowIsSkipped() throws IOException {
        String table = reset(922);
        variable(922, 92201, "NEW");
        // The stand-in rejects a record without a positive timestamp.
        archive(table, 92201, Instant.EPOCH);
        // The stamp starts 120 seconds before the epoch, so the row at the epoch lies inside the
        // first window.
        metadata(922, table, Instant.EPOCH.minusSeconds(120), null);

        dataProducer.collectAndProcess(922);

        // The stored lock reason is the text of the failure, which names the variable and the
        // rejected timestamp 0.
        await().atMost(Duration.ofSeconds(30)).untilAsserted(() -> assertThat(jdbc.queryForObject(
                "select locked_due from NXCALS_TRANSFER_METADATA where group_id = 922", String.class))
                .contains("Cannot send data for v92201 at 0"));
        // No publication finished, so the stamp stays where it started.
        assertThat(stamp(922)).isEqualTo(Instant.EPOCH.minusSeconds(120));

        table = reset(923);
        variable(923, 92301, "NEW");
        archive(table, 92301, start.plusSeconds(60));
        // Any non-null reason locks the entry; here it is one set by hand.
        metadata(923, table, start, "locked by an operator");

        dataProducer.collectAndProcess(923);

        // The stamp must stay at start for the whole two seconds, showing that the locked entry
        // was not processed.
        await().during(Duration.ofSeconds(2)).atMost(Duration.ofSeconds(3)).until(() -> stamp(923).equals(start));
        assertThat(published(92301)).isZero();
    }

    @Test
    void statusGoesRunningThenScheduledWithTheDurationThenStopped() throws InterruptedException {
        reset(924);
        ProcessInfo info = new ProcessInfo(1, 924);

        listener.onProcessingStart(info);
        assertThat(state(924)).isEqualTo("RUNNING");
        // Sleeping 100 ms makes the recorded duration at least 0.1 seconds; the upper bound of 5
        // allows for a slow machine.
        Thread.sleep(100);
        listener.onProcessingFinish(info);
        assertThat(processStatusDAO.getProcessStatus(1, 924)).satisfies(status -> {
            assertThat(status.getState()).hasToString("SCHEDULED");
            assertThat(status.getLastRunDuration()).isBetween(0.1, 5.0);
        });
        // A duration of a minute or more is read whole, not only its seconds part.
        jdbc.update("update NXCALS_TRANSFER_JOB_STATUSES set last_run_duration = interval '1 hour 1 minute 15.5 seconds' "
                + "where group_id = 924");
        // 1 hour 1 minute 15.5 seconds is 3600 + 60 + 15.5 = 3675.5 seconds.
        assertThat(processStatusDAO.getProcessStatus(1, 924).getLastRunDuration()).isEqualTo(3675.5);
        listener.onShutdown(info);
        assertThat(state(924)).isEqualTo("STOPPED");
    }

    @Test
    void metersMoveWithARun() {
        String table = reset(925);
        variable(925, 92501, "NEW");
        archive(table, 92501, start.plusSeconds(60));
        metadata(925, table, start, null);
        // The registry and the untagged sent counter are shared by all tests of the context, so
        // only the increase is compared.
        double sent = registry.counter("winccoa.consumer.records.sent").count();

        runUntilStamp(925, start.plusSeconds(300));

        assertThat(registry.counter("winccoa.consumer.records.sent").count()).isEqualTo(sent + 1);
        // The read counter is tagged with group 925, which no other test uses, so its total is
        // exactly the one row.
        assertThat(registry.counter("winccoa.producer.records.read", "group", "925").count()).isEqualTo(1);
        // Group 910 is the group configured for this context, and its gauge reads 1 while it is
        // scheduled.
        assertThat(registry.get("winccoa.producer.group.active").tag("group", "910").gauge().value()).isEqualTo(1);
    }
}
