/*
 * Builds the conversion service and the three thread pools the importer runs on. The data-check
 * and producer pools get one thread per id in the transfer group property, so every group can work
 * at the same time as the others. Spring calls shutdown on each pool when the context closes.
 */
package cern.nxcals.ds.importer.app.config;

import cern.nxcals.ds.importer.common.Utils;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;

@Configuration
public class AppConfiguration {

    private static final Logger log = LoggerFactory.getLogger(AppConfiguration.class);

    @Bean
    public static ConversionService conversionService() {
        return new DefaultConversionService();
    }

    @Bean(destroyMethod = "shutdown")
    public ScheduledExecutorService dataCheckExecutor(
            @Value("${winccoa.producer.transfer.group.ids}") Set<Integer> groupIds) {
        log.info("Creating scheduled data checker executor with {} threads to check the following transfer groups: {}",
                 groupIds.size(), groupIds);
        // With an empty id set the pool has zero core threads.
        return Executors.newScheduledThreadPool(groupIds.size(),
                Utils.createThreadFactory("data-checker-%d"));
    }

    /**
     * Reads the data of the metadata entries, one thread per transfer group.
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService producerExecutor(
            @Value("${winccoa.producer.transfer.group.ids}") Set<Integer> groupIds) {
        // An empty id set gives a size of zero, which newFixedThreadPool rejects with an
        // IllegalArgumentException, so startup fails.
        return Executors.newFixedThreadPool(groupIds.size(), Utils.createThreadFactory("producer-%d"));
    }

    /**
     * A single thread, so the publication results of a metadata entry are handled one at a time.
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService stateUpdater() {
        return Executors.newSingleThreadExecutor(Utils.createThreadFactory("state-updater-%d"));
    }
}
