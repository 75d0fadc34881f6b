package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Optional;

import torrotro.reports.ActuationSummary;

/**
 * Acts on the system under test for the events it knows.
 */
public interface Actuator {

    /**
     * @return the summary of the action, empty when this actuator does not handle the event.
     */
    Optional<ActuationSummary> actuate(BProgram bp, BEvent event);

    void clean();
}
