/*
 * Contract for choosing a test plan out of a sampled trace set.
 */
package torrotro.coverage;

import java.util.Set;

import torrotro.bprogram.TestPlan;
import torrotro.bprogram.Trace;

public interface OptimizerInterface {

    public TestPlan optimize(Set<Trace> sample, int SUITE_SIZE, RankingFunction rankingFunction);
}
