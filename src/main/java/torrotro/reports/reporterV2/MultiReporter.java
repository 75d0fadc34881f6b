/*
 * Passes each reporting call to its reporters one after another, in the order they were added with
 * addReporter. Calls go out in sequence on the caller's thread. Nothing is caught, so an exception
 * from one reporter stops the call from reaching the reporters added after it.
 */
package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;

/**
 * Hands every report on to each of its reporters, in the order they were added.
 */
public class MultiReporter extends SuiteExecutionReporter {
    /**
     * A reporter added after calls have begun misses those earlier calls, such as suiteStarted.
     */
    private final List<SuiteExecutionReporter> reporters = new ArrayList<>();

    public void addReporter(SuiteExecutionReporter reporter) {
        reporters.add(reporter);
    }

    @Override
    public void suiteStarted(String project, LocalDateTime start, String runSource) {
        reporters.forEach(r -> r.suiteStarted(project, start, runSource));
    }

    @Override
    public void suiteScriptPerformed(String headline, String script, byte[] output, int exitCode, ExecutionResult result) {
        reporters.forEach(r -> r.suiteScriptPerformed(headline, script, output, exitCode, result));
    }

    @Override
    public void runScriptPerformed(String headline, String script, byte[] output, int exitCode, ExecutionResult result) {
        reporters.forEach(r -> r.runScriptPerformed(headline, script, output, exitCode, result));
    }

    @Override
    public void testStarted(LocalDateTime start) {
        reporters.forEach(r -> r.testStarted(start));
    }

    @Override
    public void eventPerformed(BEvent event, ActuationSummary summary) {
        reporters.forEach(r -> r.eventPerformed(event, summary));
    }

    @Override
    public void testCompleted(LocalDateTime start, LocalDateTime end, ExecutionResult result) {
        // Runs the base class's handling for this reporter first, then lets each child reporter
        // handle the result.
        super.testCompleted(start, end, result);
        reporters.forEach(r -> r.testCompleted(start, end, result));
    }

    @Override
    public void suiteCompleted() {
        // Children finish in the order they were added, so a later reporter can rely on work an
        // earlier one did during its own suiteCompleted.
        reporters.forEach(SuiteExecutionReporter::suiteCompleted);
    }

    @Override
    public void close() {
        // Closes every child reporter, in the order they were added.
        reporters.forEach(SuiteExecutionReporter::close);
    }
}
