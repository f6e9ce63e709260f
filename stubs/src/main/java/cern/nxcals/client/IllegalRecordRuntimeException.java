// Stand-in for CERN's NXCALS client library, which no registry here serves: only the members this project calls.
package cern.nxcals.client;

/**
 * Thrown for a record that can never be accepted, so publishing it again is useless.
 */
public class IllegalRecordRuntimeException extends RuntimeException {
    public IllegalRecordRuntimeException(String message) {
        super(message);
    }
}
