package torrotro.reports.reporterV2.db;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import torrotro.TorrotroException;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;

/**
 * The store of suites, runs, their selected events and the scripts.
 */
public interface StorageDriver {

    /**
     * @return the new suite run's id
     */
    int addSuiteRun(String project, LocalDateTime start, String runSource) throws TorrotroException;

    /**
     * @return the new run's id
     */
    int addRun(int suiteRunId, LocalDateTime start) throws TorrotroException;

    void completeRun(int runId, Duration duration, ExecutionResult result) throws TorrotroException;

    /**
     * Stores a selected event with its actuation summary (may be null) and the summary's artifacts.
     */
    void addEventSelection(int runId, String eventJson, ActuationSummary summary) throws TorrotroException;

    /**
     * @param runId the run of the script; null for a suite script
     */
    void addScript(int suiteRunId, Integer runId, String headline, String script, byte[] output, int exitCode,
                   ExecutionResult result) throws TorrotroException;

    /**
     * The run with its events and scripts; null when there is no such run.
     */
    SingleRunEntry getRun(int runId) throws TorrotroException;

    /**
     * The run's selected events in order; empty when there is no such run.
     */
    List<EventSelectionEntry> getRunTrace(int runId) throws TorrotroException;

    void close();
}
