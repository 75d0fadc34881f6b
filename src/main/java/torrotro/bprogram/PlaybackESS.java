/*
 * Replays a recorded trace as an event selection strategy: at each step the only selectable event
 * is the next one in the trace's list, whatever the snapshot holds. next advances only in select,
 * so selectableEvents can be asked any number of times between selections. Once the list is used
 * up, both methods return empty.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.EventSelectionResult;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.EventSelectionStrategy;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Selects the events of a trace one by one, in order; then no event can be selected.
 */
public class PlaybackESS implements EventSelectionStrategy {
    private final List<BEvent> events;
    private int next = 0;

    public PlaybackESS(Trace trace) {
        this.events = trace.getBEventList();
    }

    @Override
    public Set<BEvent> selectableEvents(BProgramSyncSnapshot snapshot) {
        return next < events.size() ? Collections.singleton(events.get(next)) : Collections.emptySet();
    }

    @Override
    public Optional<EventSelectionResult> select(BProgramSyncSnapshot snapshot, Set<BEvent> selectableEvents) {
        if (next >= events.size()) {
            return Optional.empty();
        }
        return Optional.of(new EventSelectionResult(events.get(next++)));
    }
}
