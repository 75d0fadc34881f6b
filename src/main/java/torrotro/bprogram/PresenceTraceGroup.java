package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.eventsets.EventSet;

import java.util.Set;

/**
 * A goal: a trace covers it when each of its event sets matches at least one event of the trace.
 */
public class PresenceTraceGroup {
    private final Set<EventSet> eventSets;

    public PresenceTraceGroup(Set<EventSet> eventSets) {
        this.eventSets = eventSets;
    }

    public boolean contains(Trace trace) {
        return eventSets.stream()
                .allMatch(es -> trace.getBEventList().stream().anyMatch(es::contains));
    }

    @Override
    public int hashCode() {
        return eventSets.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PresenceTraceGroup && eventSets.equals(((PresenceTraceGroup) obj).eventSets);
    }
}
