/*
 * Checks how window ends are chosen. For 300 s windows the metadata stamp plus the window is
 * rounded down to the half minute: 10:00:12.5 + 300 s = 10:05:12.5, which gives 10:05:00, and
 * 10:00:47 + 300 s = 10:05:47, which gives 10:05:30. Each next end is the previous one plus the
 * window. For a 45 s window the expected end is 10:00:57, with the fraction of a second dropped
 * but no half-minute rounding.
 */
package cern.nxcals.ds.importer.producer;

import static org.assertj.core.api.Assertions.assertThat;

import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Instant;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MetaDataQueryToTimeAlignerTest {

    @Test
    void alignsWindowEndsToTheHalfMinuteForWindowsOfAMinuteOrMore() {
        Metadata early = new Metadata(1, "t1", Instant.parse("2026-01-01T10:00:12.500Z"));
        Metadata late = new Metadata(1, "t2", Instant.parse("2026-01-01T10:00:47Z"));
        MetaDataQueryToTimeAligner aligner = new MetaDataQueryToTimeAligner(Arrays.asList(early, late), 300);

        assertThat(aligner.getInitialToTime(early)).isEqualTo("2026-01-01T10:05:00Z");
        assertThat(aligner.getInitialToTime(late)).isEqualTo("2026-01-01T10:05:30Z");
        assertThat(aligner.getNextToTime(Instant.parse("2026-01-01T10:05:30Z"))).isEqualTo("2026-01-01T10:10:30Z");

        MetaDataQueryToTimeAligner shortWindows = new MetaDataQueryToTimeAligner(Arrays.asList(early), 45);
        assertThat(shortWindows.getInitialToTime(early)).isEqualTo("2026-01-01T10:00:57Z");
    }
}
