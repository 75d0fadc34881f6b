/*
 * Writes suite progress to Main.log and keeps running counts for the closing summary line.
 * testStarted counts tests and testCompleted counts not-ok results. suiteCompleted reports passed
 * as tests minus not-ok. Not-ok script results and event results are logged at error level,
 * everything else at info.
 */
package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.time.Duration;
import java.time.LocalDateTime;

import torrotro.AdaptiveOut;
import torrotro.Main;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.util.DateTimeUtils;

/**
 * Reports to the log.
 */
public class LogReporter extends SuiteExecutionReporter {
    /**
     * Counts testStarted calls; a test that starts but never reaches testCompleted is counted as
     * passed in the closing line.
     */
    private int tests = 0;
    private int notOk = 0;

    @Override
    public void suiteStarted(String project, LocalDateTime start, String runSource) {
        Main.log.info(String.format("Suite of %s from %s started", project, runSource));
    }

    @Override
    public void suiteScriptPerformed(String headline, String script, byte[] output, int exitCode, ExecutionResult result) {
        logScript(headline, exitCode, result);
    }

    @Override
    public void runScriptPerformed(String headline, String script, byte[] output, int exitCode, ExecutionResult result) {
        logScript(headline, exitCode, result);
    }

    private void logScript(String headline, int exitCode, ExecutionResult result) {
        // Error level when the script's result is not ok, info otherwise.
        Main.log.log(result.notOk() ? AdaptiveOut.Level.Error : AdaptiveOut.Level.Info,
                String.format("%s script: exit code %d, %s", headline, exitCode, result));
    }

    @Override
    public void testStarted(LocalDateTime start) {
        tests++;
        Main.log.fine("Test started");
    }

    @Override
    public void eventPerformed(BEvent event, ActuationSummary summary) {
        // A null summary means there is no actuation result, so only the event is logged, at info.
        if (summary == null) {
            Main.log.info("Event " + event);
            return;
        }
        String line = "Event " + event + ": " + summary.getResult()
                + (summary.getRemarks() != null ? " (" + summary.getRemarks() + ")" : "");
        if (summary.getResult().notOk()) {
            Main.log.error(line);
        } else {
            Main.log.info(line);
        }
    }

    @Override
    public void testCompleted(LocalDateTime start, LocalDateTime end, ExecutionResult result) {
        // Runs the base class's handling before counting this result.
        super.testCompleted(start, end, result);
        if (result.notOk()) {
            notOk++;
        }
        Main.log.info(String.format("Test completed: %s (%s)", result,
                DateTimeUtils.format(Duration.between(start, end))));
    }

    @Override
    public void suiteCompleted() {
        // For example, 5 tests with 2 not ok gives "5 tests, 3 passed, 2 failed or in error".
        Main.log.info(String.format("Suite completed: %d tests, %d passed, %d failed or in error",
                tests, tests - notOk, notOk));
    }

    @Override
    public void close() {
    }
}
