/*
 * Gives a numeric score to a set of traces as a test suite.
 */
package torrotro.coverage;

import java.util.Set;

import torrotro.bprogram.Trace;

public interface RankingFunction {

    public double rankTestSuite(Set<Trace> suite);
}
