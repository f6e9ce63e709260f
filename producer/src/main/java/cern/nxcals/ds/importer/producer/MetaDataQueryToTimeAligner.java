package cern.nxcals.ds.importer.producer;

import cern.nxcals.ds.importer.producer.model.Metadata;

import com.google.common.annotations.VisibleForTesting;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Class responsible for holding the times until which data of metadata entries is queried.
 */
public class MetaDataQueryToTimeAligner {

    /**
     * Second of the minute at which aligned times are split.
     */
    @VisibleForTesting
    static final int SECONDS_SPLIT = 30;

    /**
     * Computed once from the constructor's collection and never updated.
     */
    private final Map<Metadata, Instant> initialToStamps;
    private final long secondsInterval;

    MetaDataQueryToTimeAligner(Collection<Metadata> source, long secondsInterval) {
        Objects.requireNonNull(source);
        this.secondsInterval = secondsInterval;
        initialToStamps = createStampsFrom(source);
    }

    private Map<Metadata, Instant> createStampsFrom(Collection<Metadata> source) {
        Map<Metadata, Instant> ret = new HashMap<>();
        Map<String, List<Metadata>> mdsByTable = source.stream().collect(Collectors.groupingBy(Metadata::getDataTableName));
        mdsByTable.forEach((k, v) -> ret.putAll(align(v)));
        return ret;
    }

    private Map<Metadata, Instant> align(List<Metadata> source) {
        if (CollectionUtils.isEmpty(source)) {
            return Collections.emptyMap();
        }
        // For example, 300 s gives 5 minutes, so times align to full or half minutes. 45 s gives
        // 0, so only fractions of a second are dropped.
        long minutesInterval = TimeUnit.SECONDS.toMinutes(secondsInterval);
        Map<Metadata, Instant> ret = new HashMap<>();
        for (Metadata md : source) {
            Instant checkedTime = md.getLastCheckedUtcStamp();
            // For example, a last check at 10:00:12.5 with 300 s gives 10:05:12.5, which aligns to
            // 10:05:00.
            Instant nextTime = checkedTime.plusSeconds(secondsInterval);
            Instant alignedTime = alignTime(nextTime, minutesInterval >= 1);
            ret.put(md, alignedTime);
        }
        return ret;
    }

    /**
     * Aligns a given time down to whole seconds and, if requested, down to the full or half minute.
     *
     * @param time        a time to align
     * @param minuteSplit a flag to indicate whether time should be aligned with minute splits or not
     * @return an input time aligned to whole seconds, or to the full or half minute
     */
    public static Instant alignTime(Instant time, boolean minuteSplit) {
        // The second of the minute comes from epoch seconds, that is UTC. It matches the local
        // second only where the zone offset is a whole number of minutes.
        long seconds = time.getEpochSecond() % 60;
        LocalDateTime next = LocalDateTime.ofInstant(time, ZoneId.systemDefault());
        if (minuteSplit) {
            // For example, 10:05:47 becomes 10:05:30 and 10:05:12 becomes 10:05:00.
            next = next.withSecond(seconds >= SECONDS_SPLIT ? SECONDS_SPLIT : 0);
        }
        return next.truncatedTo(ChronoUnit.SECONDS).atZone(ZoneId.systemDefault()).toInstant();
    }

    /**
     * Gives an until time to query for the given metadata entry.
     *
     * @param md metadata to get until time
     * @return time to query data until
     */
    Instant getInitialToTime(Metadata md) {
        // Returns null for metadata not passed to the constructor.
        return initialToStamps.get(md);
    }

    /**
     * Gives new until time for the input query
     *
     * @param from time from where to get data
     * @return new until time
     */
    Instant getNextToTime(Instant from) {
        // Not aligned again. Later window ends stay on the half-minute grid only when the interval
        // is a multiple of 30 s.
        return from.plusSeconds(secondsInterval);
    }
}
