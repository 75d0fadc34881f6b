/*
 * Calls every registered actuator for each selected event and keeps one summary. It reports the
 * event with that summary, then asks the test execution mode to fail the test when the summary is
 * not ok.
 */
package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationSummary;
import torrotro.reports.reporterV2.SuiteExecutionReporter;
import torrotro.runmodes.TestExecutionMode;

/**
 * Actuates each selected event, reports it with its summary, and fails the test on a summary that
 * is not ok.
 */
public class ActuationEventHandler extends ActuationHandler {
    private final SuiteExecutionReporter reporter;
    private final TestExecutionMode testExecutionMode;

    public ActuationEventHandler(SuiteExecutionReporter reporter, TestExecutionMode testExecutionMode) {
        this.reporter = reporter;
        this.testExecutionMode = testExecutionMode;
    }

    @Override
    public void eventSelected(BProgram bp, BEvent event) {
        // Once the test has failed, events are still reported with no summary, but no actuator
        // runs.
        if (failedTestMode) {
            reporter.eventPerformed(event, null);
            return;
        }
        ActuationSummary summary = null;
        for (Actuator actuator : actuators) {
            Optional<ActuationSummary> result = actuator.actuate(bp, event);
            // The first present summary is kept, and any later not-ok one replaces it. With A ok,
            // B not ok and C ok, B's summary is kept.
            if (result.isPresent() && (summary == null || result.get().getResult().notOk())) {
                summary = result.get();
            }
        }
        // Reporting comes before failTest, so the failing event is recorded too.
        reporter.eventPerformed(event, summary);
        if (summary != null && summary.getResult().notOk()) {
            testExecutionMode.failTest(summary);
        }
    }
}
