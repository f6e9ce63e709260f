package cern.nxcals.ds.importer.app;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the transfer of the archived values to NXCALS.
 */
@SpringBootApplication(scanBasePackages = "cern.nxcals.ds.importer")
public class ImporterApplication {
    public static void main(String[] args) {
        SpringApplication.run(ImporterApplication.class, args);
    }
}
