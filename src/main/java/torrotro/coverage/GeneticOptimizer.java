package torrotro.coverage;

import java.util.ArrayList;
import java.util.Set;
import java.util.stream.Collectors;

import io.jenetics.EnumGene;
import io.jenetics.Genotype;
import io.jenetics.PartiallyMatchedCrossover;
import io.jenetics.PermutationChromosome;
import io.jenetics.SwapMutator;
import io.jenetics.engine.Engine;
import io.jenetics.engine.EvolutionResult;
import io.jenetics.util.ISeq;

import torrotro.bprogram.TestPlan;
import torrotro.bprogram.Trace;

/**
 * A genetic search for the suite of SUITE_SIZE distinct sampled traces with the highest rank. A
 * genotype is a selection of distinct traces; its fitness is the rank of the suite it selects.
 */
public class GeneticOptimizer implements OptimizerInterface {
    private final double crossoverProb;
    private final double mutationProb;
    private final int generations;
    private final int maxPhenotypeAge;

    public GeneticOptimizer(double crossoverProb, double mutationProb, int generations, int maxPhenotypeAge) {
        this.crossoverProb = crossoverProb;
        this.mutationProb = mutationProb;
        this.generations = generations;
        this.maxPhenotypeAge = maxPhenotypeAge;
    }

    private static Set<Trace> toSuite(Genotype<EnumGene<Trace>> genotype) {
        return genotype.chromosome().stream().map(EnumGene::allele).collect(Collectors.toSet());
    }

    @Override
    public TestPlan optimize(Set<Trace> sample, int SUITE_SIZE, RankingFunction rankingFunction) {
        ISeq<Trace> traces = ISeq.of(new ArrayList<>(sample));
        // The ranking function is JavaScript, so fitness is evaluated in the calling thread.
        Engine<EnumGene<Trace>, Double> engine = Engine
                .builder((Genotype<EnumGene<Trace>> gt) -> rankingFunction.rankTestSuite(toSuite(gt)),
                        PermutationChromosome.of(traces, SUITE_SIZE))
                .executor(Runnable::run)
                .maximalPhenotypeAge(maxPhenotypeAge)
                .alterers(new PartiallyMatchedCrossover<>(crossoverProb), new SwapMutator<>(mutationProb))
                .build();
        Genotype<EnumGene<Trace>> best = engine.stream()
                .limit(generations)
                .collect(EvolutionResult.toBestGenotype());
        return new TestPlan(toSuite(best));
    }
}
