/*
 * Reports each selected event with a null summary, as if no actuator acted, and calls no actuator.
 */
package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import torrotro.reports.reporterV2.LogReporter;

/**
 * Reports the selected events and acts on nothing.
 */
public class DryRunActuationHandler extends ActuationHandler {
    private final LogReporter reporter;

    public DryRunActuationHandler(LogReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void eventSelected(BProgram bp, BEvent event) {
        reporter.eventPerformed(event, null);
    }

    /**
     * This is empty, so cleanup does not reach the actuators.
     */
    @Override
    public void clean() {
    }
}
