/*
 * Checks that a reporter's error and failure flags follow the results it is given. Successes set
 * neither flag, a failed result sets only the failure flag, an error result sets the error flag,
 * and a terminated result also counts as an error.
 */
package torrotro.reports;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import torrotro.reports.reporterV2.LogReporter;
import torrotro.reports.reporterV2.MultiReporter;

class ExecutionResultTest {

    @Test
    void testResultsAddUpToErrorsAndFailures() {
        MultiReporter reporter = new MultiReporter();
        reporter.addReporter(new LogReporter());
        LocalDateTime now = LocalDateTime.now();
        reporter.testCompleted(now, now, ExecutionResult.SUCCESS);
        reporter.testCompleted(now, now, ActuationSummary.ok().getResult());
        assertFalse(reporter.isHadErrors() || reporter.isHadFailures());
        reporter.testCompleted(now, now, ExecutionResult.fail("wrong text"));
        assertTrue(reporter.isHadFailures());
        assertFalse(reporter.isHadErrors());
        reporter.testCompleted(now, now, ExecutionResult.error(new IllegalStateException("broken")));
        assertTrue(reporter.isHadErrors());

        // A fresh reporter is used so that the earlier error cannot explain the flag. A TERMINATED
        // result with a null message and a null cause must still set hadErrors.
        LogReporter terminated = new LogReporter();
        terminated.testCompleted(now, now, new ExecutionResult(ExecutionResult.RESULT.TERMINATED, null, null));
        assertTrue(terminated.isHadErrors());
    }
}
