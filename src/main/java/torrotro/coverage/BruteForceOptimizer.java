/*
 * Picks a fixed-size test suite by random search. The sampled traces go into a list, and the first
 * SUITE_SIZE of them form the starting suite. Each iteration shuffles the list, takes the first
 * SUITE_SIZE traces again, and keeps that suite if the ranking function scores it strictly higher.
 * When a Statistics object is supplied, it collects the mean rank of the shuffled candidates.
 */
package torrotro.coverage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import torrotro.bprogram.TestPlan;
import torrotro.bprogram.Trace;

public class BruteForceOptimizer implements OptimizerInterface {
    private final int NUM_OF_ITERATIONS;
    private final Statistics statistics;

    public BruteForceOptimizer(int NUM_OF_ITERATIONS, Statistics statistics) {
        this.NUM_OF_ITERATIONS = NUM_OF_ITERATIONS;
        this.statistics = statistics;
    }

    public BruteForceOptimizer(int NUM_OF_ITERATIONS) {
        this.NUM_OF_ITERATIONS = NUM_OF_ITERATIONS;
        this.statistics = null;
    }

    @Override
    public TestPlan optimize(Set<Trace> sample, int SUITE_SIZE, RankingFunction rankingFunction) {
        List<Trace> list = new ArrayList<>(sample);
        // SUITE_SIZE must not exceed the sample size, or subList throws IndexOutOfBoundsException;
        // the starting suite follows the set's iteration order.
        HashSet<Trace> bestSuite = new HashSet<>(list.subList(0, SUITE_SIZE));
        double bestRank = rankingFunction.rankTestSuite(bestSuite);
        if (this.statistics != null) {
            this.statistics.average = 0;
        }
        //Decide how much iterations here
        for(int i = 0; i < NUM_OF_ITERATIONS; i++) {
            //Pick my test suite
            Collections.shuffle(list);
            HashSet<Trace> candidateSuite = new HashSet<>(list.subList(0, SUITE_SIZE));
            //Rank and find the best
            double candidateRank = rankingFunction.rankTestSuite(candidateSuite);
            // Strict comparison, so on a tie the earlier suite stays best.
            if(candidateRank > bestRank) {
                bestSuite = candidateSuite;
                bestRank = candidateRank;
            }
            if (this.statistics != null) {
                this.statistics.average += candidateRank;

            }
        }
        if (this.statistics != null) {
            // The starting suite's rank is not part of the mean; for example, candidate ranks 2, 4
            // and 6 over 3 iterations give 4.
            this.statistics.average = this.statistics.average / NUM_OF_ITERATIONS;

        }
        return new TestPlan(bestSuite);
    }

    public static class Statistics {
        public double average = 0;
    }
}
