// Stand-in for CERN's NXCALS client library, which no registry here serves: only the members this project calls.
package cern.nxcals.client;

/**
 * The outcome of an accepted publication.
 */
public interface Result {
}
