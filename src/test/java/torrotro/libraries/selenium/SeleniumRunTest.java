package torrotro.libraries.selenium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torrotro.ProjectRun;
import torrotro.configs.RunOptions;
import torrotro.reports.reporterV2.db.EventSelectionEntry;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;

/**
 * Drives Debian's Chromium through ChromeDriver, started on a free loopback port.
 */
class SeleniumRunTest {
    static Process chromedriver;
    static String server;

    @TempDir
    Path temp;

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void startChromedriver() throws Exception {
        int port = freePort();
        chromedriver = new ProcessBuilder("chromedriver", "--port=" + port).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        server = "http://localhost:" + port;
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("chromedriver did not start");
    }

    @AfterAll
    static void stopChromedriver() {
        chromedriver.destroy();
    }

    @Test
    void aSampledTourOfThePageActsOnItWithEveryMethod() throws Exception {
        Path project = ProjectRun.copyProject(temp, "example-web");
        assertEquals(0, ProjectRun.run(project, "sample", "--size", "1").exitCode);
        ProjectRun run = ProjectRun.run(project, "run", "--run-source", "samples.json", "--selenium-server", server);
        assertEquals(0, run.exitCode, run.toString());
        assertFalse(run.output.contains("ERROR"), run.output);
        for (String done : List.of("AssertText [session=web selectors=[#out], value=Hello @{user} modifiers=[]]: SUCCESS",
                "(session: web) typed Bob", "SUCCESS (value attribute is Bob)", "SUCCESS (scrolled to",
                "VerifyNotEditable [session=web selectors=[#locked:not([readonly])] ]: SUCCESS",
                "AssertText [session=web selectors=[#answer], value=false modifiers=[]]: SUCCESS",
                "SUCCESS (about:blank)", "QuitSession [id=web]: OK")) {
            assertTrue(run.output.contains(done), done + " in\n" + run.output);
        }
        SqliteStorageDriver store = new SqliteStorageDriver(new RunOptions(project, Map.of(), null));
        List<EventSelectionEntry> events = store.getRunTrace(1);
        store.close();
        assertEquals(new org.json.JSONArray(Files.readString(project.resolve("products/run-source/samples.json")))
                .getJSONArray(0).length(), events.size());
        assertTrue(events.stream().allMatch(e -> e.getResult().equals("OK") || e.getResult().equals("SUCCESS")));

        ProjectRun live = ProjectRun.run(project, "run", "--selenium-server", server);
        assertEquals(0, live.exitCode, live.toString());
        assertTrue(live.output.contains("SUCCESS (about:blank)"), live.output);
    }

    private Path failingProject(String steps) throws Exception {
        Path project = Files.createDirectories(temp.resolve("failing/spec"));
        Files.writeString(project.resolve("fail.js"), "const page = new SeleniumSession('page');\n"
                + "bp.registerBThread('failing', function () {\n"
                + "  page.start(\"data:text/html,<h1 id='t'>Real</h1>\", 'chrome',"
                + " {'goog:chromeOptions': {args: ['--headless', '--no-sandbox', '--disable-gpu']}});\n"
                + steps + "\n  page.quit();\n});\n");
        return project.getParent();
    }

    @Test
    void aFailingCheckFailsItsTestWithAScreenshot() throws Exception {
        Path project = failingProject("  page.assertText('#t', 'Expected');");
        ProjectRun run = ProjectRun.run(project, "run", "--selenium-server", server);
        assertEquals(8, run.exitCode, run.toString());
        assertTrue(run.output.contains("FAIL: Expected \"Expected\" but found \"Real\""), run.output);
        SqliteStorageDriver store = new SqliteStorageDriver(new RunOptions(project, Map.of(), null));
        EventSelectionEntry check = store.getRunTrace(1).get(1);
        store.close();
        assertEquals("FAIL", check.getResult());
        assertEquals(1, check.getArtifactCount());

        Files.writeString(project.resolve("spec/fail.js"), Files.readString(project.resolve("spec/fail.js"))
                .replace("page.assertText('#t', 'Expected');", "page.click(['#missing', '//p']);"));
        ProjectRun missing = ProjectRun.run(project, "run", "--selenium-server", server);
        assertEquals(8, missing.exitCode, missing.toString());
        assertTrue(missing.output.contains("waiting for visibility of element located by [#missing, //p]"), missing.output);
    }

    @Test
    void aServerThatIsNotThereIsReported() throws Exception {
        Path project = failingProject("");
        ProjectRun run = ProjectRun.run(project, "run", "--selenium-server", "http://localhost:" + freePort());
        assertEquals(7, run.exitCode, run.toString());
        assertTrue(run.output.contains("Cannot connect to the Selenium Server at address http://localhost:"), run.output);

        Files.writeString(project.resolve("spec/fail.js"), Files.readString(project.resolve("spec/fail.js"))
                .replace("data:text/html,<h1 id='t'>Real</h1>", "chrome://crash"));
        ProjectRun crashed = ProjectRun.run(project, "run", "--selenium-server", server);
        assertEquals(7, crashed.exitCode, crashed.toString());
        assertTrue(crashed.output.contains("url=chrome://crash browser=chrome]: ERROR: tab crashed"), crashed.output);
    }
}
