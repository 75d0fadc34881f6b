/*
 * Runs the ensemble mode of the command-line tool on a copy of the example project and checks the
 * suite it writes. Each test starts from a full sampling of the project, so samples.json holds
 * every finite path. The helpers read a written JSON array back either as a set of traces or as
 * space-joined event strings, so a suite can be compared with the samples regardless of order. The
 * tests cover the goals, brute-force and genetic optimizers, the default suite size, sampling on
 * demand, rejected options and a ranking function that returns something other than a number.
 */
package torrotro.runmodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torrotro.ProjectRun;

class EnsembleModeTest {
    @TempDir
    Path temp;
    Path project;

    @BeforeEach
    void sampleEveryPath() {
        // copyProject gives each test its own project under the JUnit temp dir, so files one test
        // writes or deletes do not reach the next.
        project = ProjectRun.copyProject(temp, "example");
        assertEquals(0, ProjectRun.run(project, "sample", "--algorithm", "full").exitCode);
    }

    private Set<Object> traces(String file) throws Exception {
        // Traces become a HashSet of the lists that JSONArray.toList yields. Containment checks
        // therefore compare whole event lists by equality and ignore the order of traces.
        return new HashSet<>(new JSONArray(Files.readString(project.resolve("products/run-source/" + file))).toList());
    }

    /**
     * Short names of a suite's traces, e.g. "Login SetRuntimeValue AddItem:pen Logout".
     */
    private Set<String> names(String file) throws Exception {
        // Each event here is a Map from toList, so its toString carries both the name and the data
        // values. That is what lets a check find "pen" or "book" in the joined string.
        return new JSONArray(Files.readString(project.resolve("products/run-source/" + file))).toList().stream()
                .map(t -> ((List<?>) t).stream().map(e -> e.toString()).collect(Collectors.joining(" ")))
                .collect(Collectors.toSet());
    }

    @Test
    void goalsOptimizerCoversEveryCoverableGoal() throws Exception {
        ProjectRun run = ProjectRun.run(project, "ensemble", "--optimizer", "goals", "--halt-timeout", "5s");
        assertEquals(0, run.exitCode, run.toString());
        Set<Object> suite = traces("ensemble.json");
        // Every chosen trace must be one of the sampled traces: the optimizer selects among
        // samples and does not build new runs.
        assertTrue(traces("samples.json").containsAll(suite));
        Set<String> names = names("ensemble.json");
        // Goals: checkout; logout; a book and checkout; a pen and logout. Two traces can cover them.
        assertEquals(2, suite.size(), names.toString());
        // Together with the size check, the two chosen traces must be one with a book and a
        // checkout and one with a pen and a logout.
        assertTrue(names.stream().anyMatch(n -> n.contains("Checkout") && n.contains("book")), names.toString());
        assertTrue(names.stream().anyMatch(n -> n.contains("Logout") && n.contains("pen")), names.toString());
    }

    @Test
    void bruteForceKeepsTheBestRandomSuite() throws Exception {
        ProjectRun run = ProjectRun.run(project, "ensemble", "--optimizer", "brute-force", "--suite-size", "4",
                "--iterations", "50");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("Average score of a random ensemble is"), run.output);
        assertTrue(run.output.contains("BruteForceOptimizer generated an ensemble of size 4 with rank"), run.output);
        Set<Object> suite = traces("ensemble.json");
        // --suite-size 4 must yield exactly four distinct traces, and like every suite they come
        // from the samples.
        assertEquals(4, suite.size());
        assertTrue(traces("samples.json").containsAll(suite));
    }

    @Test
    void geneticSearchPicksDistinctSampledTraces() throws Exception {
        ProjectRun run = ProjectRun.run(project, "ensemble", "--optimizer", "genetic", "--suite-size", "5",
                "--generations", "20", "--output", "genetic.json");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("GeneticOptimizer generated an ensemble of size 5 with rank"), run.output);
        // --output takes a path relative to the working directory, not to the project, so the file
        // is read there.
        assertEquals(5, new JSONArray(Files.readString(Path.of("genetic.json"))).length());
        assertTrue(traces("samples.json").containsAll(new JSONArray(Files.readString(Path.of("genetic.json"))).toList()));
        // Deleted because it lands outside the temp dir and would otherwise remain after the test.
        Files.delete(Path.of("genetic.json"));
    }

    @Test
    void theDefaultSuiteSizeIsFortyPercentOfTheSamples() throws Exception {
        ProjectRun run = ProjectRun.run(project, "ensemble", "--optimizer", "brute-force", "--iterations", "5");
        assertEquals(0, run.exitCode, run.toString());
        // Without --suite-size the size is 40% of the samples. Full sampling gives 30 traces, and
        // 30 × 0.4 = 12.
        assertEquals(12, traces("ensemble.json").size());
    }

    @Test
    void missingSamplesAreSampledFirst() throws Exception {
        // With the samples deleted, the ensemble mode must sample first, and the new samples file
        // is left in place afterwards.
        Files.delete(project.resolve("products/run-source/samples.json"));
        ProjectRun run = ProjectRun.run(project, "ensemble", "--optimizer", "brute-force", "--suite-size", "2",
                "--iterations", "5");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("Missing sample file, sampling now"), run.output);
        assertTrue(Files.exists(project.resolve("products/run-source/samples.json")));
        assertEquals(2, traces("ensemble.json").size());
    }

    @Test
    void mistakesAreBadRequests() throws Exception {
        // Exit code 2 marks a bad request, and the message names the offending value.
        ProjectRun unknown = ProjectRun.run(project, "ensemble", "--optimizer", "best");
        assertEquals(2, unknown.exitCode);
        assertTrue(unknown.output.contains("Unknown optimizer: best"), unknown.output);

        ProjectRun noRank = ProjectRun.run(project, "ensemble", "--optimizer", "genetic", "--ranking-function", "rank");
        assertEquals(2, noRank.exitCode);
        assertTrue(noRank.output.contains("Could not find Ranking Function called: rank"), noRank.output);

        // 31 is one more than the 30 samples, so the suite cannot be drawn; the mode exits with 2
        // before writing ensemble.json.
        ProjectRun tooBig = ProjectRun.run(project, "ensemble", "--optimizer", "brute-force", "--suite-size", "31");
        assertEquals(2, tooBig.exitCode);
        assertFalse(Files.exists(project.resolve("products/run-source/ensemble.json")));
    }

    @Test
    void aRankThatIsNoNumberIsWarnedAboutOnceAndScoredZero() throws Exception {
        // The project loads this extra spec file, so --ranking-function can name textRank, which
        // returns a string.
        Files.writeString(project.resolve("spec/zz-rank.js"), "function textRank(suite) { return 'high'; }");
        ProjectRun run = ProjectRun.run(project, "ensemble", "--optimizer", "brute-force", "--suite-size", "3",
                "--iterations", "5", "--ranking-function", "textRank");
        assertEquals(0, run.exitCode, run.toString());
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // is the exact count of the warning. The warning must appear once even though several
        // suites are ranked, and "rank 0.000" shows the string was scored as zero.
        assertEquals(1, run.output.split("could not be casted to double", -1).length - 1, run.output);
        assertTrue(run.output.contains("with rank 0.000"), run.output);
    }
}
