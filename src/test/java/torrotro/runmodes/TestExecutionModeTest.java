/*
 * Drives the run mode on the example project and checks what it prints, its exit codes and what
 * SqliteStorageDriver reads back from the project's store. Each test starts from full sampling,
 * which gives 30 traces in samples.json. Runs are stored with increasing ids, so later runs in a
 * test are found by counting: running all 30 samples fills ids 1 to 30, and the next run gets 31.
 * The tests cover running a source file, live and replayed runs, dry runs, lifecycle scripts and
 * rejected arguments.
 */
package torrotro.runmodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torrotro.ProjectRun;
import torrotro.configs.RunOptions;
import torrotro.reports.ExecutionResult;
import torrotro.reports.reporterV2.db.EventSelectionEntry;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;

class TestExecutionModeTest {
    @TempDir
    Path temp;
    Path project;

    @BeforeEach
    void sample() {
        project = ProjectRun.copyProject(temp, "example");
        assertEquals(0, ProjectRun.run(project, "sample", "--algorithm", "full").exitCode);
    }

    private SqliteStorageDriver store() throws Exception {
        // Opens the store the runs wrote to, located by the project directory. Each caller closes
        // it after reading.
        return new SqliteStorageDriver(new RunOptions(project, Map.of(), null));
    }

    private static List<String> eventNames(List<EventSelectionEntry> events) {
        // Each stored event is JSON text, and only its name field is extracted, so runs match by
        // event names alone.
        return events.stream().map(e -> new org.json.JSONObject(e.getbEvent()).getString("name")).collect(Collectors.toList());
    }

    @Test
    void everyTestOfARunSourceIsRunLoggedAndStored() throws Exception {
        JSONArray samples = new JSONArray(Files.readString(project.resolve("products/run-source/samples.json")));
        ProjectRun run = ProjectRun.run(project, "run", "--run-source", "samples.json");
        assertEquals(0, run.exitCode, run.toString());
        // All 30 samples are run and the last is stored as run 30, so ids start at 1 and follow
        // the order in the file.
        assertTrue(run.output.contains("Read 30 tests from"), run.output);
        assertTrue(run.output.contains("Stored as run 30 "), run.output);
        assertTrue(run.output.contains("Event [BEvent name:SetRuntimeValue data:{JS_Obj name:\"user\", value:\"alice\"}]: OK"), run.output);

        SqliteStorageDriver store = store();
        // Run 3 is the third sample, at index 2 in the array. Its first event has a null result,
        // while its second has OK.
        SingleRunEntry third = store.getRun(3);
        assertEquals(ExecutionResult.RESULT.SUCCESS, third.getResult());
        assertEquals(samples.getJSONArray(2).length(), third.eventCount());
        assertEquals("OK", third.getEvents().get(1).getResult());
        assertNull(third.getEvents().get(0).getResult());
        // There is no run 31 yet, so getRun returns null rather than throwing.
        assertNull(store.getRun(31));
        store.close();

        // --run-id 2 runs only the second sample. It is stored as run 31 and must have the same
        // event names as run 2.
        ProjectRun single = ProjectRun.run(project, "run", "--run-source", "samples.json", "--run-id", "2");
        assertEquals(0, single.exitCode, single.toString());
        assertTrue(single.output.contains("Read 1 tests from"), single.output);
        store = store();
        assertEquals(eventNames(store.getRunTrace(2)), eventNames(store.getRunTrace(31)));
        store.close();
    }

    @Test
    void aRandomRunIsStoredAndItsReplayHasTheSameEvents() throws Exception {
        // Without --run-source the mode runs the model live. That run is read below as run 1, and
        // its replay as run 2.
        ProjectRun live = ProjectRun.run(project, "run");
        assertEquals(0, live.exitCode, live.toString());
        assertTrue(live.output.contains("Run ended after"), live.output);
        // ":log" takes the source from the store, so --run-id 1 replays the stored live run, and
        // --junit writes a report for the replay.
        ProjectRun replay = ProjectRun.run(project, "run", "--run-source", ":log", "--run-id", "1", "--junit");
        assertEquals(0, replay.exitCode, replay.toString());

        SqliteStorageDriver store = store();
        List<EventSelectionEntry> original = store.getRunTrace(1);
        List<EventSelectionEntry> replayed = store.getRunTrace(2);
        assertFalse(original.isEmpty());
        // The replay must select exactly the same event texts, in the same order.
        assertEquals(original.stream().map(EventSelectionEntry::getbEvent).collect(Collectors.toList()),
                replayed.stream().map(EventSelectionEntry::getbEvent).collect(Collectors.toList()));
        store.close();
        String junit = Files.readString(project.resolve("products/reports/junit-report.xml"));
        assertTrue(junit.contains("tests=\"1\" failures=\"0\" errors=\"0\""), junit);
        // The JUnit test case is named after the stored run id.
        assertTrue(junit.contains("name=\"run-2\""), junit);
    }

    @Test
    void aDryRunActsOnNothingAndRunsNoScript() throws Exception {
        // --dry-run prints the selected events but no action results. It runs no setup script even
        // though one is given, and it stores nothing.
        ProjectRun run = ProjectRun.run(project, "run", "--dry-run", "--run-source", "samples.json", "--run-id", "1",
                "--setup", "false");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("Event [BEvent name:Login"), run.output);
        assertFalse(run.output.contains(": OK"), run.output);
        assertFalse(run.output.contains("Setup"), run.output);
        assertFalse(run.output.contains("Stored as run"), run.output);
    }

    @Test
    void scriptsRunAtTheirMomentsAndTheirFailuresCount() throws Exception {
        // Each lifecycle option takes a shell command. Every script that runs logs its name
        // together with its exit code and status.
        ProjectRun ok = ProjectRun.run(project, "run", "--run-source", "samples.json", "--run-id", "1",
                "--setup", "echo set", "--before-test", "echo before", "--after-success", "echo passed",
                "--after-failure", "echo failed", "--teardown", "echo down", "--junit");
        assertEquals(0, ok.exitCode, ok.toString());
        List<String> order = List.of("Setup script", "Before test script", "After success script", "Teardown script");
        // Each script must appear after the one before it. Starting at -1 also fails a missing
        // first script, since indexOf then gives -1 and -1 > -1 is false.
        int last = -1;
        for (String script : order) {
            int at = ok.output.indexOf(script + ": exit code 0, SUCCESS");
            assertTrue(at > last, script + " in\n" + ok.output);
            last = at;
        }
        // The after-failure script must not run when the test succeeds.
        assertFalse(ok.output.contains("After failure script"));

        ProjectRun failing = ProjectRun.run(project, "run", "--run-source", "samples.json", "--run-id", "1",
                "--before-test", "false", "--after-failure", "echo failed", "--junit");
        // A before-test script that exits with 1 fails the test: the mode exits with 8, the
        // after-failure script runs, and the JUnit report records the message.
        assertEquals(8, failing.exitCode, failing.toString());
        assertTrue(failing.output.contains("After failure script: exit code 0"), failing.output);
        String junit = Files.readString(project.resolve("products/reports/junit-report.xml"));
        assertTrue(junit.contains("<failure message=\"Running Before test exit with an error (exit code = 1)\"/>"), junit);

        ProjectRun longOutput = ProjectRun.run(project, "run", "--run-source", "samples.json", "--run-id", "1",
                "--before-test", "seq 1 300000", "--verbose");
        assertEquals(0, longOutput.exitCode);
        SqliteStorageDriver store = store();
        String output = store.getRun(3).getScriptsRecord().get(0).toJson().getString("output");
        store.close();
        // Both the start and the end of the output must be kept. Only its last 20 characters go
        // into the failure message.
        assertTrue(output.startsWith("1\n2\n") && output.endsWith("\n300000\n"), output.substring(output.length() - 20));

        ProjectRun error = ProjectRun.run(project, "run", "--run-source", "samples.json", "--run-id", "1",
                "--before-test", "no-such-command-here");
        // A command that cannot be found exits with 7, which differs from a script that runs and
        // fails (8).
        assertEquals(7, error.exitCode, error.toString());

        // Without --run-id every sample would run, but a failing setup exits with 3 before any
        // test executes.
        ProjectRun setup = ProjectRun.run(project, "run", "--run-source", "samples.json", "--setup", "false");
        assertEquals(3, setup.exitCode, setup.toString());
        assertFalse(setup.output.contains("Executing test number"), setup.output);
    }

    @Test
    void mistakesAreReportedWithTheirExitCodes() throws Exception {
        // ":log" requires --run-id. Ids start at 1, so 0 is refused with 2, as is a missing file.
        ProjectRun noId = ProjectRun.run(project, "run", "--run-source", ":log");
        assertEquals(2, noId.exitCode);
        assertTrue(noId.output.contains("requires specifying a run id"), noId.output);
        assertEquals(2, ProjectRun.run(project, "run", "--run-source", "samples.json", "--run-id", "0").exitCode);
        ProjectRun missing = ProjectRun.run(project, "run", "--run-source", "none.json");
        assertEquals(2, missing.exitCode);
        assertTrue(missing.output.contains("Source File Don't exists"), missing.output);
        // samples.json holds 30 traces, so id 31 is out of range and exits with 3.
        ProjectRun pastEnd = ProjectRun.run(project, "run", "--run-source", "samples.json", "--run-id", "31");
        assertEquals(3, pastEnd.exitCode);
        assertTrue(pastEnd.output.contains("Illegal test Id number: 31"), pastEnd.output);
        // Nothing has been stored yet in this test, so log id 5 is illegal as well.
        ProjectRun notStored = ProjectRun.run(project, "run", "--run-source", ":log", "--run-id", "5");
        assertEquals(3, notStored.exitCode);
        assertTrue(notStored.output.contains("Illegal test Id number: 5"), notStored.output);
        // For a run that is not stored, getRunTrace still returns a non-null value, unlike getRun.
        assertNotNull(store().getRunTrace(5));
    }
}
