// Stand-in for CERN's NXCALS client library and the NXCALS service, which can't be had here: it keeps
// each accepted record as one line of a local file instead of sending it to the service.
package cern.nxcals.client;

import cern.cmw.datax.ImmutableData;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

/**
 * Creates publishers that append the records to the file named by the system property
 * {@value #FILE_PROPERTY}, by default nxcals-&lt;system&gt;.records in the working directory.
 */
public final class PublisherFactory {
    public static final String FILE_PROPERTY = "nxcals.publisher.stub.file";
    private static final String TIMESTAMP = "timestamp";

    private PublisherFactory() {
    }

    public static PublisherFactory newInstance() {
        return new PublisherFactory();
    }

    public <V> Publisher<V> createPublisher(String system, Function<V, ImmutableData> converter) {
        String file = System.getProperty(FILE_PROPERTY, "nxcals-" + system + ".records");
        return new FilePublisher<>(file, converter);
    }

    private static final class FilePublisher<V> implements Publisher<V> {
        private final Function<V, ImmutableData> converter;
        private final BufferedWriter writer;

        private FilePublisher(String file, Function<V, ImmutableData> converter) {
            this.converter = converter;
            try {
                writer = Files.newBufferedWriter(Paths.get(file), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public Result publish(V value) {
            ImmutableData data = converter.apply(value);
            ImmutableData.Entry stamp = data.getEntry(TIMESTAMP);
            Object nanos = stamp == null ? null : stamp.get();
            if (!(nanos instanceof Long) || (Long) nanos <= 0) {
                throw new IllegalRecordRuntimeException("No positive " + TIMESTAMP + " in record " + data);
            }
            synchronized (writer) {
                try {
                    writer.write(data.toString());
                    writer.newLine();
                    writer.flush();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return new Result() {
            };
        }

        @Override
        public CompletableFuture<Result> publishAsync(V value) {
            return CompletableFuture.supplyAsync(() -> publish(value));
        }

        @Override
        public CompletableFuture<Result> publishAsync(V value, Executor executor) {
            return CompletableFuture.supplyAsync(() -> publish(value), executor);
        }

        @Override
        public void close() throws IOException {
            synchronized (writer) {
                writer.close();
            }
        }
    }
}
