package torrotro.bprogram;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A test suite: distinct traces, kept in the order they were added.
 */
public class TestPlan {
    private final Set<Trace> traces;

    public TestPlan() {
        traces = new LinkedHashSet<>();
    }

    public TestPlan(Collection<Trace> traces) {
        this.traces = new LinkedHashSet<>(traces);
    }

    public int getSize() {
        return traces.size();
    }

    public Set<Trace> getTraces() {
        return traces;
    }

    public void addTrace(Trace trace) {
        traces.add(trace);
    }
}
