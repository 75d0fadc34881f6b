/*
 * Builds a JUnit XML report from the runs that StorageReporter reports as stored. suiteStarted and
 * suiteCompleted come in as a SuiteExecutionReporter, and runStored comes in as a
 * StorageReporter.Listener, so the object has to be registered both ways. Runs arrive only through
 * runStored, after storage completes each test. The whole file is written at suiteCompleted and
 * replaces any earlier report at the same path.
 */
package torrotro.reports.junit;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import torrotro.Main;
import torrotro.configs.RunOptions;
import torrotro.reports.ExecutionResult;
import torrotro.reports.reporterV2.StorageReporter;
import torrotro.reports.reporterV2.SuiteExecutionReporter;
import torrotro.reports.reporterV2.db.SingleRunEntry;

/**
 * Writes a JUnit XML report of the suite under the project's reports folder: a test case a stored
 * run, with its failure or error.
 */
public class JUnitReporter extends SuiteExecutionReporter implements StorageReporter.Listener {
    public static final String REPORT_FILE_NAME = "junit-report.xml";

    private final Path reportFile;
    private final List<SingleRunEntry> runs = new ArrayList<>();
    /**
     * Stays empty until suiteStarted, so a report written without that call has an empty suite
     * name.
     */
    private String project = "";

    public JUnitReporter(RunOptions options) {
        reportFile = options.getLocation(RunOptions.ProjectLocation.Reports).resolve(REPORT_FILE_NAME);
    }

    @Override
    public void suiteStarted(String project, LocalDateTime start, String runSource) {
        this.project = project;
    }

    @Override
    public void runStored(SingleRunEntry run) {
        runs.add(run);
    }

    @Override
    public void suiteCompleted() {
        long failures = runs.stream().filter(r -> r.getResult() == ExecutionResult.RESULT.FAIL).count();
        // Errors are the remaining not-ok runs, that is ERROR and TERMINATED; FAIL is counted
        // separately as a failure.
        long errors = runs.stream().filter(JUnitReporter::isError).count();
        try {
            // Creates the reports folder if it does not exist yet.
            Files.createDirectories(reportFile.getParent());
            try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(reportFile, StandardCharsets.UTF_8))) {
                out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                out.printf("<testsuite name=\"%s\" tests=\"%d\" failures=\"%d\" errors=\"%d\">%n",
                        escape(project), runs.size(), failures, errors);
                for (SingleRunEntry run : runs) {
                    // The time is in seconds with three decimals; a run of 1500 ms gives 1.500.
                    out.printf("  <testcase classname=\"%s\" name=\"run-%d\" time=\"%.3f\">%n", escape(project),
                            run.getId(), run.getDuration().toMillis() / 1000.0);
                    // Escaped because it is placed inside an XML attribute.
                    String message = escape(String.valueOf(run.getDescriptionResult()));
                    if (run.getResult() == ExecutionResult.RESULT.FAIL) {
                        out.printf("    <failure message=\"%s\"/>%n", message);
                    } else if (isError(run)) {
                        out.printf("    <error message=\"%s\"/>%n", message);
                    }
                    out.println("  </testcase>");
                }
                out.println("</testsuite>");
            }
            Main.log.info("JUnit report: " + reportFile.toAbsolutePath().normalize());
        } catch (IOException e) {
            // Write failures are logged and not thrown, so the suite still completes.
            Main.log.error("Cannot write the JUnit report").logError(e);
        }
    }

    private static boolean isError(SingleRunEntry run) {
        // Builds a throwaway result only to reuse notOk. OK and SUCCESS are excluded by notOk and
        // FAIL by the first test, leaving ERROR and TERMINATED.
        return run.getResult() != ExecutionResult.RESULT.FAIL
                && new ExecutionResult(run.getResult(), null, null).notOk();
    }

    private static String escape(String text) {
        // The ampersand is replaced first so that entities added by later replacements are not
        // escaped again; a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
