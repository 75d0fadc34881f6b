/*
 * Builds a small test plan that covers every goal group found in a trace sample. A configured
 * JavaScript function yields lists of event sets, and each list becomes a goal group; tagAllPaths
 * records which traces each group contains, then locks the maps. createPlans draws random plans
 * that cover every tagged goal and shrinks each one depth first on a thread pool, removing traces
 * that are not the only cover of some goal. Plans that cannot shrink further compete for one
 * shared best plan under a read-write lock. The search stops on a size threshold, a stability
 * count, interruption or the timeout.
 */
package torrotro.coverage;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.eventsets.EventSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Scriptable;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.bprogram.PresenceTraceGroup;
import torrotro.bprogram.TestPlan;
import torrotro.bprogram.Trace;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.runsourceio.JsonTraceCodecUtils;
import torrotro.util.FullTimeUnit;

public class GoalsOptimizer implements OptimizerInterface {

    private final Scriptable scope;
    /**
     * Guards reading and replacing the shared best plan in updateBestTestPlan.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Counts locally minimal plans across all tasks, for progress logging.
     */
    private final AtomicInteger evaluatedNumber = new AtomicInteger();
    /**
     * Makes only the first improvement log the size it started from.
     */
    private final AtomicBoolean firstImprovement = new AtomicBoolean(true);
    private final RunOptions opt;
    /**
     * Built once from the configuration and checked at every recursive pruning step.
     */
    private final Predicate<CurrentStatus> halter;
    /**
     * Maps each goal group to the sample traces it contains; a group becomes a key only when some
     * trace matches, so every list is non-empty.
     */
    Map<PresenceTraceGroup, List<Trace>> taggedGoals;
    /**
     * Maps each trace to the goal groups found in it.
     */
    Map<Trace, List<PresenceTraceGroup>> taggedTraces;

    public GoalsOptimizer(Scriptable scope, RunOptions opt) {
        this.scope = scope;
        this.opt = opt;
        taggedGoals = new HashMap<>();
        taggedTraces = new HashMap<>();
        this.halter = createHaltPredicate(opt);
    }

    private static Predicate<CurrentStatus> createHaltPredicate(RunOptions opt) {
        Optional<Integer> optionalThreshold = opt
                .getOptional(Config.Keys.HALT_CONDITION_THRESHOLD, Integer.class);
        Optional<Integer> optionalStability = opt
                .getOptional(Config.Keys.HALT_CONDITION_STABILITY, Integer.class);
        // Halts once the best plan's size is at or below the threshold; for example, threshold 5
        // stops the search when the best plan has 5 traces. An absent key gives a predicate that
        // never fires.
        Predicate<CurrentStatus> thresholdPredicate = optionalThreshold.map(threshold -> ((Predicate<CurrentStatus>) (obj) -> threshold >= obj.getAggregator().get().getSize())).orElseGet(() -> (obj) -> false);
        // Halts once this task's stability counter reaches the configured value; the counter grows
        // for each minimal plan equal in size to the best and resets on an improvement.
        Predicate<CurrentStatus> stabilityCounterPredicate = optionalStability.map(stability -> ((Predicate<CurrentStatus>) (obj) -> stability <= obj.getStabilityCounter().get())).orElseGet(() -> (obj) -> false);
        return thresholdPredicate.or(stabilityCounterPredicate);
    }

    /**
     * Fills both maps in one pass over every goal group and trace, and must run before
     * createPlans, since getRandomTestPlan and customTaggedGoals read taggedGoals.
     */
    void tagAllPaths(Set<Trace> allTraces, Scriptable scope, Context context) {
        List<List<EventSet>> goalsList = getGoalsList(scope, context);

        for (List<EventSet> currGoals : goalsList) {
            PresenceTraceGroup goals = new PresenceTraceGroup(new HashSet<>(currGoals));
            for (Trace trace : allTraces) {
                if (goals.contains(trace)) {
                    taggedGoals.putIfAbsent(goals, new ArrayList<>());
                    taggedGoals.get(goals).add(trace);

                    taggedTraces.putIfAbsent(trace, new ArrayList<>());
                    taggedTraces.get(trace).add(goals);
                }
            }

        }
        // After wrapping, putIfAbsent on these maps throws UnsupportedOperationException, so a
        // second call that finds any match fails; tagging happens once per optimizer.
        taggedTraces = Collections.unmodifiableMap(taggedTraces);
        taggedGoals = Collections.unmodifiableMap(taggedGoals);
    }

    /**
     * Looks up the function named under GOALS_FUNCTION in the scope and calls it with no
     * arguments, expecting an array of arrays of EventSet. Each inner array becomes one entry of
     * the result, in order. Any other shape at any level is logged with its type and JSON form and
     * reported through Main.halt with ModelIntegrity.
     */
    protected List<List<EventSet>> getGoalsList(Scriptable scope, Context ctxt) {
        List<List<EventSet>> output = new ArrayList<>();
        String ensembleGoalsFunction = opt.get(Config.Keys.GOALS_FUNCTION, String.class);
        Object scriptMakerOpt = scope.get(ensembleGoalsFunction, scope);

        if (scriptMakerOpt instanceof NativeFunction) {
            NativeFunction scriptMaker = (NativeFunction) scriptMakerOpt;
            Object ensembleGoals = scriptMaker.call(ctxt, scope, scriptMaker, new Object[0]);
            if (ensembleGoals instanceof NativeArray) {
                NativeArray ensembleGoalsOutLayer = (NativeArray) ensembleGoals;
                for (Object list : ensembleGoalsOutLayer) {
                    List<EventSet> eventSetList = new ArrayList<>();
                    if (list instanceof NativeArray) {
                        NativeArray ensembleGoalsInnerLayer = (NativeArray) list;
                        for (Object eventSet : ensembleGoalsInnerLayer) {
                            if (eventSet instanceof EventSet) {
                                eventSetList.add((EventSet) eventSet);
                            } else {
                                Main.log.error(ensembleGoalsFunction + " Expected an array of eventSet arrays ([ [e1, e2], [e1, e3] ... ]). " +
                                        "Instead of eventSet got(" + getType(eventSet) + "): " + JsonTraceCodecUtils.getJsonUsingJavascript(eventSet));
                                Main.halt(ExitCode.ModelIntegrity);
                            }
                        }
                        // Second inner layer, [e1, e2]
                    } else {
                        Main.log.error(ensembleGoalsFunction + " Expected an array of eventSet arrays ([ [e1, e2], [e1, e3] ... ]). " +
                                "Instead of array of eventSet got(" + getType(list) + "): " + JsonTraceCodecUtils.getJsonUsingJavascript(list));
                        Main.halt(ExitCode.ModelIntegrity);
                    }
                    //Top assignment of second layer
                    output.add(eventSetList);
                }
                // Out layer, [[e1, e2], [e1, e3] ... ]
            } else {
                Main.log.error(ensembleGoalsFunction + " Expected an array of eventSet arrays ([ [e1, e2], [e1, e3] ... ]). " +
                        "Instead array of eventSet arrays got(" + getType(ensembleGoals) + "): " + JsonTraceCodecUtils.getJsonUsingJavascript(ensembleGoals));
                Main.halt(ExitCode.ModelIntegrity);
            }
        } else {
            // Function that returns an array = [[e1, e2], [e1, e3] ... ] which e1, e2 are eventSets.
            Main.log.error("Expected an Function that returns an array of eventSet arrays ([ [e1, e2], [e1, e3] ... ]). Instead" +
                    " of function got(" + getType(scriptMakerOpt) + "): " + JsonTraceCodecUtils.getJsonUsingJavascript(scriptMakerOpt));
            Main.halt(ExitCode.ModelIntegrity);
        }

        return output;
    }

    private static String getType(Object object) {
        return object != null ? object.getClass().getSimpleName() : "null";
    }
    

    /**
     * The seed plan counts as the first selection, which is why the range starts at 1: a count of
     * 10 gives the seed plus 9 submitted plans. The parallel stream only builds and submits plans;
     * pruning runs on the executor. The result is the best plan known when all tasks end or the
     * timeout passes; then the tasks still running are interrupted and stop.
     */
    public TestPlan createPlans(Set<PresenceTraceGroup> goals, FullTimeUnit timeout) {
        // A cached pool starts threads as tasks arrive, so all submitted plans can be pruned at
        // the same time.
        ExecutorService executorService = Executors.newCachedThreadPool();
        // The seed plan is never pruned; it only sets the first size to beat. A count of 1 or less
        // leaves the range empty, and the seed is returned.
        AtomicReference<TestPlan> bestPlan = new AtomicReference<>(getRandomTestPlan(goals));

        Integer testPlanNumber = opt.get(Config.Keys.GOALS_GENERATION_SELECTION_COUNT, Integer.class);
        IntStream.range(1, testPlanNumber).parallel().forEach((i) -> {
            TestPlan p = getRandomTestPlan(goals);
            minimizePlan(p, goals, bestPlan, executorService);
        });
        // shutdown accepts no new tasks, and awaitTermination then waits up to the timeout.
        // shutdownNow in the finally block interrupts what remains, which the recursion notices at
        // its next step.
        executorService.shutdown();
        try {
            executorService.awaitTermination(timeout.getTime(), timeout.getTimeUnit());
        } catch (InterruptedException e) {
            // An interrupt while waiting is rethrown unchecked, and the finally block still stops
            // the pool.
            throw new RuntimeException(e);
        } finally {
            executorService.shutdownNow();
        }
        return bestPlan.get();
    }

    /**
     * Repeatedly picks a random uncovered goal and a random trace tagged with it until every goal
     * has been picked once, adding one trace per goal. Each goal must be a key of taggedGoals with
     * a non-empty list, which goals from taggedGoals.keySet satisfy; an empty goal set gives an
     * empty plan.
     */
    private TestPlan getRandomTestPlan(Set<PresenceTraceGroup> goals) {
        TestPlan testPlan = new TestPlan();
        Random random = ThreadLocalRandom.current();
        Set<PresenceTraceGroup> coveredGoals = new HashSet<>();
        while (coveredGoals.size() < goals.size()) {
            List<PresenceTraceGroup> uncoveredGoals = goals.stream().filter((x) -> !coveredGoals.contains(x)).collect(Collectors.toList());
            PresenceTraceGroup nextGoal = uncoveredGoals.get(random.nextInt(uncoveredGoals.size()));
            coveredGoals.add(nextGoal);

            List<Trace> tracesOfNextGoal = taggedGoals.get(nextGoal);
            Trace traceCoveringGoal = tracesOfNextGoal.get(random.nextInt(tracesOfNextGoal.size()));
            testPlan.addTrace(traceCoveringGoal);
        }
        return testPlan;
    }

    /**
     * Queues pruning of one plan. Each task gets its own stability counter but shares bestPlan
     * with every other task.
     */
    private void minimizePlan(TestPlan p, Set<PresenceTraceGroup> goals, AtomicReference<TestPlan> bestPlan, ExecutorService executorService) {
        executorService.submit(() -> {
            Map<PresenceTraceGroup, List<Trace>> currentTaggedGoals = customTaggedGoals(goals, p.getTraces());
            AtomicInteger stabilityCounter = new AtomicInteger(0);
            minimizePlan(p, currentTaggedGoals, new CurrentStatus(bestPlan, stabilityCounter));
        });
    }

    /**
     * @param p                 new test plan
     * @param currentTaggedGoals currentTaggedGoals is a subset of goals (same key, reduced list of traces)
     * @param status            combination of aggregation (bestPlan) plus stability counter
     */
    private void minimizePlan(TestPlan p, Map<PresenceTraceGroup, List<Trace>> currentTaggedGoals, CurrentStatus status) {
        // Checked on every call, so a met halt condition or shutdownNow unwinds the whole
        // recursion.
        if (halter.test(status) || Thread.currentThread().isInterrupted()) {
            return;
        }

        // A trace is locked in when it is the only remaining trace of some goal. Every other trace
        // shares all its goals with another trace in the plan, so removing it keeps every goal
        // covered.
        Set<Trace> cannotRemove = currentTaggedGoals.values().stream().filter(traces -> traces.size() == 1).map(traces -> traces.get(0)).collect(Collectors.toSet());
        Object[] removable = p.getTraces().stream().filter(trace -> !cannotRemove.contains(trace)).toArray();

        // No trace can go, so the plan is minimal along this path; it is counted and offered as
        // the best.
        if (removable.length == 0) {
            progressLog();
            updateBestTestPlan(p, status);
        } else {
            Random random = new Random();
            // Branching is capped by GOALS_NON_MINIMAL_SUITE. With value 2 and 5 removable traces,
            // two child plans are tried, each one trace smaller, and each recursion repeats this
            // until no trace is removable.
            Integer roundNumber = opt.get(Config.Keys.GOALS_NON_MINIMAL_SUITE, Integer.class);
            int rounds = Math.min(roundNumber, removable.length);
            for (int i = 0; i < rounds; i++) {
                // Pick a trace from the removal list
                Trace toRemove = getRemoveableTrace(removable, random, i);
                // new plan without trace chosen to remove
                final TestPlan newPlan = newTestPlan(p, toRemove);
                // Drop the removed trace from each goal's trace list
                Map<PresenceTraceGroup, List<Trace>> filteredTaggedGoals = customTaggedGoals(currentTaggedGoals.keySet(), newPlan.getTraces());
                minimizePlan(newPlan, filteredTaggedGoals, status);
            }
        }
    }

    /**
     * With at most three removable traces, rounds is also at most three and the index walks them
     * in order, so each is tried once when rounds allows. With more traces, picks are random and
     * may repeat.
     */
    private static Trace getRemoveableTrace(Object[] removable, Random random, int index) {
        if (removable.length <= 3) {
            return (Trace) removable[index]; // Make sure at least all the traces are tested at all
        }
        // Pick random trace from removal list
        return (Trace) removable[random.nextInt(removable.length)];
    }

    /**
     * An equal-size plan adds to the caller's stability counter; a smaller one replaces the shared
     * best and resets that counter.
     */
    private void updateBestTestPlan(TestPlan p, CurrentStatus status) {
        lock.readLock().lock();
        if (p.getSize() == status.getAggregator().get().getSize())
            status.getStabilityCounter().incrementAndGet();
        // ReentrantReadWriteLock cannot upgrade a held read lock, so the read lock is released
        // before the write lock is taken.
        if (p.getSize() < status.getAggregator().get().getSize()) {
            lock.readLock().unlock();
            lock.writeLock().lock();
            // Another task may have stored a smaller plan between the two locks, so the size is
            // compared again.
            int previousSize = status.getAggregator().get().getSize();
            if (p.getSize() < previousSize) {
                status.getStabilityCounter().set(0);
                status.getAggregator().set(p);
                if (firstImprovement.get()) {
                    Main.log.fine(String.format("Improved test plan from size %d to size %d", previousSize, p.getSize()));
                    firstImprovement.set(false);
                } else {
                    Main.log.fine("Found a better Test Plan! size: " + p.getSize());
                }
            }
            lock.writeLock().unlock();
        } else
            lock.readLock().unlock();
    }

    private void progressLog() {
        int currentEvaluated = evaluatedNumber.incrementAndGet();
        // Logs every 10,000th minimal plan counted across all tasks.
        if(currentEvaluated%10000 == 0) {
            Main.log.fine("test suite evaluated " + currentEvaluated);
        }
    }

    /**
     * Returns, for each given goal, the traces tagged with it that are also in tracesList, keeping
     * taggedGoals' order; each goal must be a key of taggedGoals.
     */
    private Map<PresenceTraceGroup, List<Trace>> customTaggedGoals(Set<PresenceTraceGroup> goals, Set<Trace> tracesList) {
        Map<PresenceTraceGroup, List<Trace>> goalsMap = new HashMap<>();
        for (PresenceTraceGroup goal : goals) {
            List<Trace> originalTrace = taggedGoals.get(goal);
            List<Trace> filterTrace = originalTrace.stream().filter(tracesList::contains).collect(Collectors.toList());
            goalsMap.put(goal, filterTrace);
        }
        return goalsMap;
    }

    /**
     * Builds a fresh plan from the trace set minus toRemove, so the original plan stays usable by
     * later rounds and sibling branches.
     */
    private TestPlan newTestPlan(TestPlan originalPlan, Trace toRemove) {
        Set<Trace> traces = originalPlan.getTraces().stream().filter(x -> !x.equals(toRemove)).collect(Collectors.toSet());
        return new TestPlan(traces);
    }

    @Override
    public TestPlan optimize(Set<Trace> sample, int SUITE_SIZE, RankingFunction rankingFunction) {
        // The Rhino context stays open while the goals function runs and closes once the plans are
        // built.
        try (Context ctxt = BPjs.enterRhinoContext()) {
            tagAllPaths(sample, scope, ctxt);
            // An absent timeout key passes null to FullTimeUnit together with 10 minutes.
            String timeout = opt.getOptional(Config.Keys.HALT_CONDITION_TIMEOUT, String.class).orElse(null);
            return createPlans(taggedGoals.keySet(), new FullTimeUnit(timeout, 10, TimeUnit.MINUTES));
        }
    }

    /**
     * Pairs the best plan shared by all tasks with one task's own stability counter; halter reads
     * both.
     */
    class CurrentStatus {
        AtomicReference<TestPlan> aggregator;
        AtomicInteger stabilityCounter;

        public CurrentStatus(AtomicReference<TestPlan> aggregator, AtomicInteger stabilityCounter) {
            this.aggregator = aggregator;
            this.stabilityCounter = stabilityCounter;
        }

        public AtomicReference<TestPlan> getAggregator() {
            return aggregator;
        }

        public AtomicInteger getStabilityCounter() {
            return stabilityCounter;
        }
    }
}
