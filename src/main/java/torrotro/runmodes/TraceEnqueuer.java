/*
 * Converts a BPjs execution trace into a Trace of its events and puts it on a BlockingQueue shared
 * with a consumer. Each trace also increments a shared AtomicInteger, so the counter tracks how
 * many traces have been handed over.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import torrotro.bprogram.Trace;

class TraceEnqueuer {
    private final AtomicInteger counter;
    private final BlockingQueue<Trace> queue;

    public TraceEnqueuer(AtomicInteger counter, BlockingQueue<Trace> queue) {
        this.counter = counter;
        this.queue = queue;
    }

    public void enqueue(ExecutionTrace t) {
        // Nodes without an event are dropped, so the Trace holds only the events in path order.
        List<BEvent> allEvents = t.getNodes().stream()
                .map(n -> n.getEvent().orElse(null))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        Trace trace = new Trace(allEvents);
        // The counter is incremented before the put. A full bounded queue makes put wait for the
        // consumer.
        counter.incrementAndGet();
        try {
            queue.put(trace);
        } catch (InterruptedException e) {
            // An interruption while waiting is rethrown unchecked, so the method keeps its plain
            // signature.
            throw new IllegalStateException(e);
        }
    }
}
