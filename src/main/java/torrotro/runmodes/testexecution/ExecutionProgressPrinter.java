/*
 * Logs a BPjs run as it goes: its start, each selected event at fine level, failed assertions,
 * errors, and the event count when the run ends or halts.
 */
package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListenerAdapter;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;
import il.ac.bgu.cs.bp.bpjs.model.SafetyViolationTag;

import torrotro.Main;

/**
 * Logs the progress of a live run.
 */
public class ExecutionProgressPrinter extends BProgramRunnerListenerAdapter {
    /**
     * Counts selections since this printer was created. started does not reset it, so the count
     * spans every run this printer listens to.
     */
    private int eventCount = 0;

    @Override
    public void started(BProgram bp) {
        Main.log.info("Run of " + bp.getName() + " started");
    }

    @Override
    public void eventSelected(BProgram bp, BEvent event) {
        // The count is raised before logging, so the first event logs as 1.
        eventCount++;
        Main.log.fine(String.format("Event %d selected: %s", eventCount, event));
    }

    @Override
    public void assertionFailed(BProgram bp, SafetyViolationTag violation) {
        Main.log.warn("Assertion failed: " + violation.getMessage());
    }

    @Override
    public void ended(BProgram bp) {
        Main.log.info(String.format("Run ended after %d events", eventCount));
    }

    @Override
    public void halted(BProgram bp) {
        Main.log.info(String.format("Run halted after %d events", eventCount));
    }

    @Override
    public void error(BProgram bp, Exception ex) {
        Main.log.error("Run failed").logError(ex);
    }
}
