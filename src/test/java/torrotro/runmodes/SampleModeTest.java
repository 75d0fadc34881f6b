/*
 * Checks the gen-js and sample modes against copies of the example project and against small
 * generated models. gen-js must concatenate the library and spec sources into one script. sample
 * must append distinct random runs, replace them with --overwrite, stop when no new run appears,
 * enumerate every finite path with the full algorithm, write XES when asked, and report bad input
 * with distinct exit codes. Each test copies the project into its own temp dir, so files written
 * by one test do not reach another.
 */
package torrotro.runmodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import torrotro.ProjectRun;

class SampleModeTest {
    @TempDir
    Path temp;

    /**
     * Parses a whole file as one JSON array of traces, where each trace is itself an array of
     * event objects.
     */
    private static JSONArray read(Path file) throws Exception {
        return new JSONArray(Files.readString(file));
    }

    @Test
    void genJsWritesTheHeaderAndEverySourceInLoadOrder() throws Exception {
        Path project = ProjectRun.copyProject(temp, "example");
        ProjectRun run = ProjectRun.run(project, "gen-js");
        assertEquals(0, run.exitCode, run.toString());
        String js = Files.readString(project.resolve("products/scripts/generated-source.js"));
        // The output opens with a block-comment header, and the section markers that follow record
        // each source's position.
        assertTrue(js.startsWith("/*\nGenerated sources from "), js);
        int library = js.indexOf("// ---- libs/runtimeValues.js");
        int ensemble = js.indexOf("spec/ensemble.js ----");
        int shop = js.indexOf("spec/shop.js ----");
        // Library sources must come before spec files, and the spec files must appear in the order
        // ensemble, then shop.
        assertTrue(library > 0 && library < ensemble && ensemble < shop, js);
        assertTrue(js.contains("bp.registerBThread(\"user\""));

        Path out = temp.resolve("out/all.js");
        // The out directory is never created by the test, so a zero exit and a readable file show
        // the mode writes there on its own.
        assertEquals(0, ProjectRun.run(project, "gen-js", "--output", out.toString()).exitCode);
        assertTrue(Files.readString(out).contains("function rankingFunction"));
    }

    @Test
    void randomSamplingAddsDistinctRunsAndOverwriteReplacesThem() throws Exception {
        Path project = ProjectRun.copyProject(temp, "example");
        Path samples = project.resolve("products/run-source/samples.json");
        // --size 5 adds five runs. The first event of a run is Login, carrying the user value in
        // its data.
        ProjectRun run = ProjectRun.run(project, "sample", "--size", "5");
        assertEquals(0, run.exitCode, run.toString());
        JSONArray first = read(samples);
        assertEquals(5, first.length());
        assertEquals("Login", first.getJSONArray(0).getJSONObject(0).getString("name"));
        assertEquals("alice", first.getJSONArray(0).getJSONObject(0).getJSONObject("data").getString("user"));

        // Its exit code is unchecked. Three more runs on top of five give eight, and every earlier
        // trace must still be present, so the file is extended rather than replaced.
        ProjectRun.run(project, "sample", "--size", "3");
        JSONArray second = read(samples);
        assertEquals(8, second.length());
        for (int i = 0; i < first.length(); i++) {
            assertTrue(second.toList().contains(first.getJSONArray(i).toList()));
        }

        // --overwrite discards the eight stored runs, and --max-length 3 caps each new trace at
        // three events.
        ProjectRun.run(project, "sample", "--size", "2", "--max-length", "3", "--overwrite");
        JSONArray cut = read(samples);
        assertEquals(2, cut.length());
        for (int i = 0; i < cut.length(); i++) {
            assertTrue(cut.getJSONArray(i).length() <= 3, cut.toString());
        }
    }

    @Test
    void samplingStopsAfterTheNotGrowingThreshold() throws Exception {
        Path project = ProjectRun.copyProject(temp, "example");
        // The model has 28 random runs: asking for more ends when no new one comes.
        ProjectRun run = ProjectRun.run(project, "sample", "--size", "500", "--not-growing-threshold", "20");
        assertEquals(0, run.exitCode, run.toString());
        // Only distinct runs are kept, so 500 cannot be reached. The not-growing threshold must
        // end sampling with a zero exit instead of running on.
        assertTrue(read(project.resolve("products/run-source/samples.json")).length() <= 28);
    }

    /**
     * The timeout runs the body in a separate thread, so a hang in full sampling fails the test
     * instead of blocking the build.
     */
    @Test
    @Timeout(value = 3, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void fullSamplingWritesEveryFinitePath() throws Exception {
        Path project = ProjectRun.copyProject(temp, "example");
        ProjectRun run = ProjectRun.run(project, "sample", "--algorithm", "full");
        assertEquals(0, run.exitCode, run.toString());
        // Full sampling reports its count, and all 30 traces must be distinct.
        assertTrue(run.output.contains("Wrote 30 samples to file."), run.output);
        JSONArray all = read(project.resolve("products/run-source/samples.json"));
        assertEquals(30, all.length());
        // distinct() compares whole traces by list equality.
        assertEquals(30, all.toList().stream().distinct().count());

        // More runs end than the writer's queue holds while it is still busy with the long ones.
        Path many = Files.createDirectories(temp.resolve("many/spec"));
        // The model requests 300 fixed Step events with bulky data, then makes 11 binary choices
        // between A and B. That gives 2^11 = 2048 paths, each over 300 events long.
        Files.writeString(many.resolve("many.js"), "bp.registerBThread('choices', function () {\n"
                + "  for (var i = 0; i < 300; i++) {\n"
                + "    bp.sync({request: bp.Event('Step', {a: 'aaaaaaaaaaaaaaaaaaaa', b: [1, 2, 3, 4, 5, 6, 7, 8], c: {h: [i, i, i]}})});\n"
                + "  }\n"
                + "  for (var j = 0; j < 11; j++) {\n"
                + "    bp.sync({request: [bp.Event('A'), bp.Event('B')]});\n"
                + "  }\n"
                + "});\n");
        ProjectRun manyRun = ProjectRun.run(many.getParent(), "sample", "--algorithm", "full");
        assertEquals(0, manyRun.exitCode, manyRun.toString());
        // Every one of the 2048 paths must be written, none lost while the long runs are being
        // written.
        assertEquals(2048, read(many.getParent().resolve("products/run-source/samples.json")).length());

        // An error of the model during the search ends the program; the writer does not wait on.
        Files.writeString(many.resolve("many.js"), "bp.registerBThread('broken', function () {\n"
                + "  bp.sync({request: [bp.Event('A'), bp.Event('B')]});\n"
                + "  noSuchFunction();\n"
                + "});\n");
        // --overwrite replaces the 2048 stored runs. In the broken model, the thread calls an
        // undefined function right after its first choice, so the search fails.
        ProjectRun broken = ProjectRun.run(many.getParent(), "sample", "--algorithm", "full", "--overwrite");
        assertNotEquals(0, broken.exitCode);
        // The JavaScript error message must reach the output, and the exit code must be non-zero.
        assertTrue(broken.output.contains("\"noSuchFunction\" is not defined"), broken.output);
    }

    @Test
    void xesOutputIsAnEventLogAndIsNotAppendedTo() throws Exception {
        Path project = ProjectRun.copyProject(temp, "example");
        Path xes = temp.resolve("log.xes");
        ProjectRun run = ProjectRun.run(project, "sample", "--size", "3", "--output", xes.toString());
        assertEquals(0, run.exitCode, run.toString());
        Document log = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xes.toFile());
        // Three runs become three trace elements. The first event of the first trace carries a
        // string attribute keyed user.
        assertEquals(3, log.getElementsByTagName("trace").getLength());
        Element login = (Element) ((Element) log.getElementsByTagName("trace").item(0))
                .getElementsByTagName("event").item(0);
        // getElementsByTagName searches all descendants, so this is the first string element under
        // the login event.
        Element user = (Element) login.getElementsByTagName("string").item(0);
        assertEquals("user", user.getAttribute("key"));
        assertEquals("alice", user.getAttribute("value"));

        // A second write to an existing XES file is refused with exit 2 and a message pointing to
        // --overwrite, whereas JSON samples are appended.
        ProjectRun again = ProjectRun.run(project, "sample", "--size", "3", "--output", xes.toString());
        assertEquals(2, again.exitCode, again.toString());
        assertTrue(again.output.contains("--overwrite"), again.output);
    }

    @Test
    void mistakesAreReportedNotCrashedOn() throws Exception {
        Path project = ProjectRun.copyProject(temp, "example");
        ProjectRun algorithm = ProjectRun.run(project, "sample", "--algorithm", "smart");
        // Exit codes differ by mistake: 3 for an unknown algorithm, 2 for a directory with no
        // spec, an unknown mode or an unknown option, and 5 for a spec that fails to load.
        assertEquals(3, algorithm.exitCode);
        assertTrue(algorithm.output.contains("sample algorithm is wrong: 'smart'"), algorithm.output);

        // The test never creates this path, so it has no spec.
        ProjectRun noSpec = ProjectRun.run(temp.resolve("empty"), "sample");
        assertEquals(2, noSpec.exitCode);
        assertTrue(noSpec.output.contains("has no spec"), noSpec.output);

        assertEquals(2, ProjectRun.run(project, "smaple").exitCode);
        ProjectRun option = ProjectRun.run(project, "sample", "--sise", "3");
        assertEquals(2, option.exitCode);
        assertTrue(option.output.contains("Unknown option: --sise"), option.output);

        // The unclosed call makes this spec file fail to load.
        Files.writeString(project.resolve("spec/broken.js"), "bp.registerBThread(");
        assertEquals(5, ProjectRun.run(project, "sample").exitCode);
    }
}
