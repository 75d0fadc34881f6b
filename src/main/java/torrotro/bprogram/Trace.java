/*
 * Holds a run's selected events in order, keeping the given list itself. Equality and hash come
 * from that list, so traces with the same events in the same order are equal, and TestPlan's set
 * keeps only one of them.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;

/**
 * A run of the model: the events that were selected, in order.
 */
public class Trace {
    private final List<BEvent> bEventList;

    public Trace(List<BEvent> bEventList) {
        this.bEventList = bEventList;
    }

    public List<BEvent> getBEventList() {
        return bEventList;
    }

    public int getSize() {
        return bEventList.size();
    }

    @Override
    public int hashCode() {
        return bEventList.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Trace && bEventList.equals(((Trace) obj).bEventList);
    }

    @Override
    public String toString() {
        return "Trace" + bEventList;
    }
}
