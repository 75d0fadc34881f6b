package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.time.LocalDateTime;

import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;

/**
 * Reports a suite's execution: the suite, its tests, the events each test selected with the
 * summary of their actuation, and the scripts. Keeps whether a test had an error or a failure. Each
 * report does nothing unless a reporter overrides it.
 */
public abstract class SuiteExecutionReporter {
    private boolean hadErrors = false;
    private boolean hadFailures = false;

    public void suiteStarted(String project, LocalDateTime start, String runSource) {
    }

    public void suiteScriptPerformed(String headline, String script, byte[] output, int exitCode, ExecutionResult result) {
    }

    public void runScriptPerformed(String headline, String script, byte[] output, int exitCode, ExecutionResult result) {
    }

    public void testStarted(LocalDateTime start) {
    }

    /**
     * @param summary the actuation's summary, null when no actuator acted on the event.
     */
    public void eventPerformed(BEvent event, ActuationSummary summary) {
    }

    public void testCompleted(LocalDateTime start, LocalDateTime end, ExecutionResult result) {
        if (result.getResult() == ExecutionResult.RESULT.FAIL) {
            hadFailures = true;
        } else if (result.notOk()) {
            hadErrors = true;
        }
    }

    public void suiteCompleted() {
    }

    public boolean isHadErrors() {
        return hadErrors;
    }

    public boolean isHadFailures() {
        return hadFailures;
    }

    public void close() {
    }
}
