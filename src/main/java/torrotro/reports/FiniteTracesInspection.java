/*
 * An inspection that hands each finished, bounded trace to a subclass and never reports a
 * violation itself. For each trace, inspectTrace calls finiteTraceFound only when the trace is not
 * cyclic, is no longer than maxLength, and ends in a terminal state.
 */
package torrotro.reports;

import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTraceInspection;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;

import java.util.Optional;

/**
 * Hands on each trace that ends (no event can be selected) within the maximal length. Reports no
 * violation.
 */
public abstract class FiniteTracesInspection implements ExecutionTraceInspection {
    private final String title;
    private final int maxLength;

    public FiniteTracesInspection(String title, int maxLength) {
        this.title = title;
        this.maxLength = maxLength;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public Optional<Violation> inspectTrace(ExecutionTrace trace) {
        BProgramSyncSnapshot last = trace.getLastState();
        // Counts events, which is one fewer than states: a trace of 4 states has 3 events and
        // qualifies when maxLength is 3.
        int length = trace.getStateCount() - 1;
        // A state counts as terminal when no b-threads are left, when it is invalid, or when the
        // program's selection strategy offers no selectable event in it.
        if (!trace.isCyclic() && length <= maxLength && (last.noBThreadsLeft() || !last.isStateValid()
                || trace.getBProgram().getEventSelectionStrategy().selectableEvents(last).isEmpty())) {
            finiteTraceFound(trace);
        }
        // Always empty, so this inspection never reports a violation.
        return Optional.empty();
    }

    protected abstract void finiteTraceFound(ExecutionTrace trace);
}
