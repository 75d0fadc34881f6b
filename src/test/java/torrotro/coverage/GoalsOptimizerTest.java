package torrotro.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.eventsets.EventSet;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import torrotro.bprogram.PresenceTraceGroup;
import torrotro.bprogram.TestPlan;
import torrotro.bprogram.Trace;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.util.FullTimeUnit;

class GoalsOptimizerTest {
    @TempDir
    Path project;

    static final BEvent A = new BEvent("A");
    static final BEvent B = new BEvent("B");
    static final BEvent C = new BEvent("C");
    static final Trace ONLY_A = new Trace(List.of(A, C));
    static final Trace ONLY_B = new Trace(List.of(B));
    static final Trace BOTH = new Trace(List.of(B, C, A));

    @Test
    void aGroupIsCoveredWhenEachOfItsSetsMatchesAnEvent() {
        EventSet anyOfAB = e -> e.getName().equals("A") || e.getName().equals("B");
        PresenceTraceGroup aAndB = new PresenceTraceGroup(Set.of(A, B));
        assertTrue(aAndB.contains(BOTH));
        assertFalse(aAndB.contains(ONLY_A));
        assertTrue(new PresenceTraceGroup(Set.of(anyOfAB, C)).contains(ONLY_A));
        assertFalse(new PresenceTraceGroup(Set.of(anyOfAB, C)).contains(ONLY_B));
        assertEquals(aAndB, new PresenceTraceGroup(Set.of(B, A)));
        assertEquals(aAndB.hashCode(), new PresenceTraceGroup(Set.of(B, A)).hashCode());
    }

    private TestPlan optimize(Map<Config.Keys, Object> options) throws Exception {
        try (Context cx = BPjs.enterRhinoContext()) {
            Scriptable scope = cx.initStandardObjects();
            scope.put("A", scope, A);
            scope.put("B", scope, B);
            cx.evaluateString(scope, "function goals() { return [[A], [B], [A, B]]; }", "goals", 1, null);
            GoalsOptimizer optimizer = new GoalsOptimizer(scope, new RunOptions(project, options, null));
            return optimizer.optimize(Set.of(ONLY_A, ONLY_B, BOTH), 0, null);
        }
    }

    @Test
    void theSmallestCoveringPlanIsFound() throws Exception {
        TestPlan plan = optimize(Map.of(Config.Keys.HALT_CONDITION_TIMEOUT, "10s"));
        assertEquals(Set.of(BOTH), plan.getTraces());
    }

    @Test
    void aHaltConditionEndsTheSearchWithACoveringPlan() throws Exception {
        TestPlan plan = optimize(Map.of(Config.Keys.HALT_CONDITION_THRESHOLD, 3, Config.Keys.HALT_CONDITION_STABILITY, 0));
        assertTrue(plan.getTraces().contains(BOTH)
                || plan.getTraces().containsAll(List.of(ONLY_A, ONLY_B)), plan.getTraces().toString());
    }

    @Test
    void timeSpansAreParsed() {
        FullTimeUnit thirty = new FullTimeUnit("30s", 10, TimeUnit.MINUTES);
        assertEquals(30, thirty.getTime());
        assertEquals(TimeUnit.SECONDS, thirty.getTimeUnit());
        assertEquals(TimeUnit.MINUTES, new FullTimeUnit("5m", 10, TimeUnit.MINUTES).getTimeUnit());
        assertEquals(TimeUnit.HOURS, new FullTimeUnit("1h", 10, TimeUnit.MINUTES).getTimeUnit());
        assertEquals(TimeUnit.SECONDS, new FullTimeUnit("45", 10, TimeUnit.MINUTES).getTimeUnit());
        FullTimeUnit unset = new FullTimeUnit(null, 10, TimeUnit.MINUTES);
        assertEquals(10, unset.getTime());
        assertEquals(TimeUnit.MINUTES, unset.getTimeUnit());
        assertThrows(IllegalArgumentException.class, () -> new FullTimeUnit("5 weeks", 10, TimeUnit.MINUTES));
    }
}
