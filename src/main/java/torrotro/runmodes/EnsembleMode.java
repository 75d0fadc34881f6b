/*
 * Builds a test suite ("ensemble") from a file of sampled traces by running a chosen optimizer
 * over them and writes the chosen traces back out as JSON. go first sets up the behavioral program
 * to get its JavaScript scope, where it looks up the user's ranking function. It then picks the
 * optimizer, reads the sample file (sampling one first if the default file is missing) and picks
 * the suite size. The optimizer calls back into rankATestSuite, which passes each candidate suite
 * to that JavaScript function and turns its answer into a double.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.BPjs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TestPlan;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.Trace;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.coverage.BruteForceOptimizer;
import torrotro.coverage.GeneticOptimizer;
import torrotro.coverage.GoalsOptimizer;
import torrotro.coverage.OptimizerInterface;
import torrotro.runsourceio.JsonTraceCodec;

/**
 * The Ensembler mode Produce Ensemble files Base of the test suite It's based
 * on already existing run source file (collected or sampled) And ranks them as
 * final test suite based on the ranking function provided by user
 * <p/>
 * Optimization engines supported: Genetic, Goals, Brute-Force
 */
public class EnsembleMode implements RunMode {

    /**
     * Used as the file name under the run-source location when no destination is given.
     */
    public static final String DEFAULT_OUTPUT_NAME = "ensemble.json";
    // Initialize the time measure
    Instant now = Instant.now();
    /**
     * Static, so the cast warning in rankATestSuite is printed at most once per JVM, even across
     * instances.
     */
    private static boolean warned = false;
    /**
     * Stays null when the configured name is not bound to a JavaScript function in the scope; only
     * the brute-force and genetic branches check this.
     */
    private Function rankFunc;
    private Scriptable scope;

    @Override
    public void go(RunOptions opt) throws TorrotroException {

        TorrotroBProgram program = Main.setupBProgram(opt);
        program.setup();
        scope = program.getGlobalScope();
        String rankingFunctionName = opt.get(Config.Keys.RANKING_FUNCTION, String.class);
        // The ranking function is looked up by name in the program's global scope after setup, so
        // it must be defined by the project's scripts.
        final Object fct = scope.get(rankingFunctionName, scope);
        if (fct instanceof Function) {
            rankFunc = (Function) fct;
        }
        Main.log.swapStage("ENSEMBLER");

        // Only the brute-force optimizer is given this object; its average keeps the default 0 for
        // the other optimizers, which is what the check after optimizing relies on.
        var statistics = new BruteForceOptimizer.Statistics();
        OptimizerInterface optimizer = null;
        String optimizerType = opt.get(Config.Keys.OPTIMIZER, String.class);
        // Set only for the optimizers that use rankFunc; it decides whether the final rank is
        // logged.
        boolean isRankable = false;

        switch (optimizerType) {
            case "goals":
                // The goals optimizer gets the scope and options instead of the ranking function.
                optimizer = new GoalsOptimizer(scope, opt);
                break;
            case "brute-force":
                if (rankFunc == null) {
                    Main.log.error("Could not find Ranking Function called: " + rankingFunctionName);
                    Main.halt(ExitCode.BadRequest);
                }
                isRankable = true;
                optimizer = new BruteForceOptimizer(opt.get(Config.Keys.ITERATIONS, int.class), statistics);
                break;
            case "genetic":
                if (rankFunc == null) {
                    Main.log.error("Could not find Ranking Function called: " + rankingFunctionName);
                    Main.halt(ExitCode.BadRequest);
                }
                isRankable = true;
                optimizer = new GeneticOptimizer(
                        opt.get(Config.Keys.CROSSOVER_PROB, double.class),
                        opt.get(Config.Keys.MUTATION_PROB, double.class),
                        opt.get(Config.Keys.NUM_OF_GENERATIONS, int.class),
                        opt.get(Config.Keys.MAX_PHENOTYPE_AGE, int.class));
                break;
            default: {
                Main.log.error("Unknown optimizer: " + optimizerType);
                Main.halt(ExitCode.BadRequest);
            }
        }

        JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(scope);
        Path sampleFile = getSampleFile(opt);
        Main.log.info(String.format("Reading samples file %s.", sampleFile));
        // The Rhino context stays open while traces are decoded, optimized and encoded, because
        // these steps work with JavaScript objects from the scope.
        try (Context ctx = BPjs.enterRhinoContext()) {
            // Loading into a HashSet collapses traces that Trace's equality treats as the same, so
            // the count logged next can be lower than the number of entries in the file.
            Set<Trace> traces = new HashSet<>(jsonTraceCodec.decode(sampleFile));
            Main.log.info(String.format("Read %,d samples.", traces.size()));
            // The default size is taken from the count after duplicates are removed, not from the
            // raw file.
            int suiteSize = getSuiteSize(opt, traces.size());
            if (suiteSize > traces.size()) {
                Main.log.error("Desired suite size is larger than the number of samples.");
                Main.halt(ExitCode.BadRequest);
            }
            // The optimizer scores candidate suites through the method reference, so each ranking
            // enters its own Rhino context inside the open one.
            TestPlan testPlan = optimizer.optimize(traces, suiteSize, this::rankATestSuite);
            Main.log.info(String.format("Ensemble created (duration %,d seconds).",
                    Duration.between(now, Instant.now()).getSeconds()));
            if (statistics.average != 0) { // 0 is the default value
                Main.log.info(String.format("Average score of a random ensemble is %.3f.", statistics.average));
            }
            if (isRankable) {
                Main.log.info(String.format("%s generated an ensemble of size %d with rank %.3f.",
                        optimizer.getClass().getSimpleName(), testPlan.getSize(), rankATestSuite(testPlan.getTraces())));
            }
            Path defaultOutputPath = opt.getLocation(RunOptions.ProjectLocation.RunSource).resolve(DEFAULT_OUTPUT_NAME);
            Path outFile = opt.getDestinationFilePath(defaultOutputPath);
            // Run before writing so the output directory is prepared for either the default or the
            // user-given path.
            RunMode.handleOutputDirectory(defaultOutputPath, outFile);
            Main.log.info("Writing the generated ensemble to " + outFile.toAbsolutePath().normalize());
            jsonTraceCodec.encode(outFile, testPlan.getTraces());
        } catch (IOException e) {
            throw new TorrotroException("Cannot write the ensemble: " + e.getMessage(), e);
        }

    }

    /**
     * Without an explicit size the suite is 40% of the samples, rounded up, capped at 30. For
     * example, 50 samples gives ceil(20.0) = 20, and 100 samples gives min(30, 40) = 30.
     */
    private static int getSuiteSize(RunOptions opt, int sampleSize) {
        // If the user did not specify suite size, use 40% of sample size, or 30
        // test cases, whichever of the two is lower.
        if (opt.isDefaultValue(Config.Keys.SUITE_SIZE)) {
            return Math.min(30, (int) Math.ceil(sampleSize * 0.4));
        } else {
            return opt.get(Config.Keys.SUITE_SIZE, int.class);
        }
    }

    private static Path getSampleFile(RunOptions opt) throws TorrotroException {
        var path = opt.getRunSourceFilePath(Config.Keys.ENSEMBLE_SOURCE);
        // Sampling happens only when the user did not name a source file and the default file is
        // absent. An explicit but missing path is passed on to the decoder unchanged.
        if (opt.isDefaultValue(Config.Keys.ENSEMBLE_SOURCE) && !Files.exists(path)) {
            var sampleMode = new SampleMode();
            // The number of samples is ten times the SUITE_SIZE option as read, even when that
            // option holds its default value.
            int sampleSize = opt.get(Config.Keys.SUITE_SIZE, int.class) * 10;
            Main.log.info("Missing sample file, sampling now");
            // The stage is pushed and popped around the sampling so that sampling's log lines nest
            // under the ensembler stage.
            Main.log.pushStage("-");
            sampleMode.createSampleFile(opt, sampleSize);
            Main.log.popStage();
        }
        return path;
    }

    /**
     * Rank the made test suite with the ranking function that set in project
     * configuration file JS ranking function used by users to rank test suites.
     *
     * @param testSuite Set of traces to rank
     * @return Rank as double value.
     */
    public double rankATestSuite(Set<Trace> testSuite) {

        Object rankValue;
        double rank;

        Context context = Context.enter();
        try {
            // Each trace becomes a Java array of its events, so the function gets an array of
            // event arrays with one entry per trace in the set.
            rankValue = rankFunc.call(context, scope, scope, new Object[]{testSuite.stream().map(Trace::getBEventList).map(List::toArray).toArray()});
            // Rhino may return a whole-number result as Integer, which is widened here. Any other
            // result must be a Double, or the cast below throws.
            if (rankValue instanceof Integer) {
                rank = (Integer) rankValue;
            } else {
                rank = (double) rankValue;
            }

        } catch (ClassCastException cce) {
            // A result that is neither Integer nor Double (for example a string) scores 0 instead
            // of failing the run.
            if (!warned) {
                warned = true;
                Main.log.warn("Some (possibly all) answers of ranking_function could not be casted to double. Assuming that the rank is 0 for these cases.");
            }
            return 0;
        } catch (RhinoException ecmaError) {
            // A JavaScript error inside the ranking function stops the whole run with a JS-error
            // exit code. The return after it only satisfies the compiler.
            Main.log.logError(ecmaError);
            Main.halt(ExitCode.JSError);
            return 0;

        } finally {
            // Each call enters its own context, and this exit is paired with that enter whether
            // the call succeeds or throws.
            Context.exit();
        }
        return rank;
    }
}
