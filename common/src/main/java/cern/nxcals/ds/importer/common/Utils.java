/*
 * Static helpers that create Guava thread factories naming their threads by pattern.
 */
package cern.nxcals.ds.importer.common;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

public final class Utils {

    /**
     * Throws so that even reflective construction fails.
     */
    private Utils() {
        throw new IllegalStateException("No instances allowed");
    }

    /**
     * The pattern is a format string given the thread index, so "worker-%d" yields worker-0,
     * worker-1.
     */
    public static ThreadFactory createThreadFactory(String pattern) {
        return new ThreadFactoryBuilder().setNameFormat(pattern).build();
    }
}
