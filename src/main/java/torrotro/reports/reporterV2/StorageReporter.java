/*
 * Writes the suite's progress to storage through a SqliteStorageDriver and keeps the ids the
 * driver returns. suiteStarted sets suiteRunId, and testStarted sets runId, which eventPerformed,
 * runScriptPerformed and testCompleted then use; the calls must come in that order. Every write
 * goes through store, which logs a TorrotroException instead of letting it stop the test run.
 * After a run is completed, it is read back from storage and handed to each listener.
 */
package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.RunOptions;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;
import torrotro.reports.reporterV2.db.StorageDriver;
import torrotro.runsourceio.JsonTraceCodecUtils;

/**
 * Stores the suite, its runs, their selected events with results and artifacts, and the scripts.
 * Tells its listeners each stored run.
 */
public class StorageReporter extends SuiteExecutionReporter {

    public interface Listener {
        void runStored(SingleRunEntry run);
    }

    /**
     * Lets store wrap lambdas that throw the checked TorrotroException.
     */
    private interface StoreAction {
        void store() throws TorrotroException;
    }

    private final StorageDriver driver;
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Stays -1 until suiteStarted stores the suite; if that store fails, later writes pass -1.
     */
    private int suiteRunId = -1;
    /**
     * Null outside a test; runScriptPerformed passes it as it is, so a script that runs between
     * tests is stored with a null run id.
     */
    private Integer runId = null;

    public StorageReporter(RunOptions options) throws TorrotroException {
        driver = new SqliteStorageDriver(options);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    private void store(StoreAction action) {
        try {
            action.store();
        } catch (TorrotroException e) {
            Main.log.error("Error storing execution results").logError(e);
        }
    }

    @Override
    public void suiteStarted(String project, LocalDateTime start, String runSource) {
        // The assignment is inside the action, so the id changes only if addSuiteRun returns
        // normally.
        store(() -> suiteRunId = driver.addSuiteRun(project, start, runSource));
    }

    @Override
    public void suiteScriptPerformed(String headline, String script, byte[] output, int exitCode, ExecutionResult result) {
        store(() -> driver.addScript(suiteRunId, null, headline, script, output, exitCode, result));
    }

    @Override
    public void runScriptPerformed(String headline, String script, byte[] output, int exitCode, ExecutionResult result) {
        store(() -> driver.addScript(suiteRunId, runId, headline, script, output, exitCode, result));
    }

    @Override
    public void testStarted(LocalDateTime start) {
        store(() -> runId = driver.addRun(suiteRunId, start));
    }

    @Override
    public void eventPerformed(BEvent event, ActuationSummary summary) {
        // The event is stored as JSON text produced by JsonTraceCodecUtils.
        store(() -> driver.addEventSelection(runId, JsonTraceCodecUtils.eventToJson(event, null).toString(), summary));
    }

    @Override
    public void testCompleted(LocalDateTime start, LocalDateTime end, ExecutionResult result) {
        store(() -> {
            // If completeRun throws, the steps after it are skipped and the listeners hear nothing
            // about this run.
            driver.completeRun(runId, Duration.between(start, end), result);
            Main.log.info(String.format("Stored as run %d (replay it with --run-source :log --run-id %d)", runId, runId));
            // Listeners get the entry as read back from storage, including its stored duration and
            // result.
            SingleRunEntry run = driver.getRun(runId);
            listeners.forEach(listener -> listener.runStored(run));
        });
        // Cleared even when storing failed, so anything reported before the next testStarted
        // carries a null run id.
        runId = null;
    }

    @Override
    public void close() {
        // Closes the storage driver; nothing can be stored after this.
        driver.close();
    }
}
