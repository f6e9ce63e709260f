// Stand-in for CERN's NXCALS client library, which no registry here serves: only the members this project calls.
package cern.nxcals.client;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Publishes values to the logging service.
 */
public interface Publisher<V> extends AutoCloseable {
    Result publish(V value);

    CompletableFuture<Result> publishAsync(V value);

    /**
     * Publishes on the given executor; a full executor rejects the call with RejectedExecutionException.
     */
    CompletableFuture<Result> publishAsync(V value, Executor executor);

    @Override
    void close() throws IOException;
}
