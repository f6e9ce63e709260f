// Stand-in for CERN's NXCALS common library, which no registry here serves: only the members this project calls.
package cern.nxcals.common.utils;

import java.time.Instant;
import java.util.concurrent.TimeUnit;

public final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Nanoseconds since the epoch.
     */
    public static long getNanosFromInstant(Instant instant) {
        return TimeUnit.SECONDS.toNanos(instant.getEpochSecond()) + instant.getNano();
    }
}
