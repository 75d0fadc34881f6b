/*
 * Runs a test suite in one of three ways, chosen by the run source: a random run of the behavioral
 * program, a replay of a run trace stored in SQLite, or a list of traces decoded from a JSON file.
 * go checks the run id, calls internalSetup to build the program, reporter and actuation handler,
 * starts the suite, runs the tests and the teardown script, and in its finally block completes the
 * suite and turns the reporter's errors and failures into an exit code. Each test goes through
 * handler setup, a before-test script, execution, an after-success or after-failure script,
 * handler clean and testCompleted. failReason is shared state: failTest and the error paths write
 * it, and the test runs read it to decide each result.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.execution.BProgramRunner;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.output.TeeOutputStream;
import org.apache.commons.lang3.ArrayUtils;
import org.mozilla.javascript.Context;

import torrotro.AdaptiveOut;
import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.bprogram.Trace;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.reports.ExecutionSummary;
import torrotro.reports.ScriptSummary;
import torrotro.reports.junit.JUnitReporter;
import torrotro.reports.reporterV2.LogReporter;
import torrotro.reports.reporterV2.MultiReporter;
import torrotro.reports.reporterV2.StorageReporter;
import torrotro.reports.reporterV2.SuiteExecutionReporter;
import torrotro.reports.reporterV2.db.DbTraceDecoder;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;
import torrotro.reports.reporterV2.db.StorageDriver;
import torrotro.runmodes.testexecution.ActuationEventHandler;
import torrotro.runmodes.testexecution.ActuationHandler;
import torrotro.runmodes.testexecution.DryRunActuationHandler;
import torrotro.runmodes.testexecution.ExecutionProgressPrinter;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.util.StreamConnector;

public class TestExecutionMode implements RunMode {
    private TorrotroBProgram bprog;
    private ActuationHandler actuationHandler;
    private SuiteExecutionReporter reporter;
    /**
     * Null means the current test has not failed so far; internalSetup and each runSingleTest
     * clear it, and failTest or an error overwrites it with the latest reason.
     */
    protected final AtomicReference<ExecutionSummary> failReason = new AtomicReference<>();

    /**
     * Must run before any test, because the reporter, handler and program it assigns are read by
     * every later step. A dry run uses LogReporter instances only, while a real run gets
     * createReporter's reporter and an ActuationEventHandler that receives this instance.
     */
    protected void internalSetup(RunOptions options) throws TorrotroException {
        failReason.set(null);
        TorrotroBProgramBuilder torrotroBProgramBuilder = new TorrotroBProgramBuilder(options);
        bprog = Main.setupBProgram(options, torrotroBProgramBuilder);

       if (options.get(Config.Keys.DRY_RUN, Boolean.class)) {
            reporter = new LogReporter();
            actuationHandler = new DryRunActuationHandler(new LogReporter());
        } else {
            reporter = createReporter();
            actuationHandler = new ActuationEventHandler(getReporter(), this);
        }

        // Each library in use may offer an actuator for these options; only the present ones are
        // added. This must come after the handler is chosen, since the actuators go to whichever
        // handler was built above.
        torrotroBProgramBuilder.getLibrariesInUse().stream()
                .map(library -> library.getActuator(options))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .forEach(actuator -> actuationHandler.addActuator(actuator));
    }

    /**
     * Log and storage reporters are always added; a JUnit reporter is added only when JUNIT_REPORT
     * is present and true, and it also listens to the storage reporter. Options are read from
     * Main.options, not from a parameter.
     */
    private SuiteExecutionReporter createReporter() throws TorrotroException {
        MultiReporter multiReporter = new MultiReporter();
        multiReporter.addReporter(new LogReporter());
        StorageReporter storageReporter = new StorageReporter(Main.options);
        multiReporter.addReporter(storageReporter);
        Main.options.getOptional(Config.Keys.JUNIT_REPORT, Boolean.class)
                .filter(x -> x)
                .ifPresent(x -> {
                    JUnitReporter jUnitReporter = new JUnitReporter(Main.options);
                    multiReporter.addReporter(jUnitReporter);
                    storageReporter.addListener(jUnitReporter);
                });
        return multiReporter;
    }


    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    @Override
    public void go(RunOptions options) throws TorrotroException {

        Main.log.swapStage("RUN");
        Main.log.info("Preparing to run");

        // Without a RUN_SOURCE option the mode falls back to ":random".
        String runSource = options.getOptional(Config.Keys.RUN_SOURCE, String.class).orElse(":random");
        var runId = options.getOptional(Config.Keys.RUN_ID, Integer.class);
        StorageDriver db = null;
        String projectName = options.getProjectPath().getFileName().toString();
        // -1 marks a missing run id; it is only used after the checks below prove an id was given.
        int runIdValue = runId.orElse(-1);
        boolean executionFailed = false;
        if (runId.isEmpty() && ":log".equals(runSource)) {
            Main.log.error("Run source :log requires specifying a run id, via --run-id");
            Main.halt(ExitCode.BadRequest);
        }
        // For example, --run-id 0 or a negative id is rejected here with BadRequest.
        if (runId.isPresent() && runIdValue <= 0) {
            Main.log.error("Run ids must be 1 or larger.");
            Main.halt(ExitCode.BadRequest);
        }

        // The Rhino context opened here is later handed to each RuntimeValuesManager, so all tests
        // run inside this one context.
        try (var context = BPjs.enterRhinoContext()) {
            // Setup sits inside the try so that its TorrotroException is logged and the finally
            // block still decides the exit code.
            internalSetup(options);

            switch (runSource) {
                case ":random":
                    startSuite(options, runSource, projectName);
                    Main.log.pushStage("random");
                    runRandomTest(options, context);
                    break;
                // Replays the stored trace of one run. An empty trace means the id is unknown, and
                // the throw happens before suiteStarted, so the catch marks an execution failure.
                case ":log":
                    Main.log.pushStage("log:" + runIdValue);
                    db = new SqliteStorageDriver(options);
                    var eventsEntries = db.getRunTrace(runIdValue);
                    if (eventsEntries.isEmpty()) {
                        throw new TorrotroException(String.format("Illegal test Id number: %d, please check test Id number.", runIdValue));
                    }
                    startSuite(options, runSource, projectName);
                    getBprog().setup(); // necessary for global scope
                    // Decoding the stored entries needs the program's global scope, which exists
                    // only after the setup call above.
                    var trace = DbTraceDecoder.convertToTrace(eventsEntries, getBprog().getGlobalScope());
                    runSingleTest(options, runIdValue, trace, context);
                    break;
                // Any other run source is read as a trace file path resolved from the options.
                default:
                    Main.log.pushStage(runSource);
                    Path sourcePath = options.getRunSourceFilePath(Config.Keys.RUN_SOURCE);

                    if(sourcePath == null || !Files.exists(sourcePath))
                    {
                        String errorMessage = sourcePath == null ? "Missing Source File" : "Source File Don't exists: " + sourcePath.toAbsolutePath().normalize();
                        Main.log.error(errorMessage);
                        Main.halt(ExitCode.BadRequest);
                    }

                    var tests = getSourceBEvents(sourcePath);
                    // A run id picks one test by 1-based position: with 5 tests, --run-id 3 keeps
                    // subList(2, 3), the third test, while --run-id 6 throws.
                    if (runId.isPresent()) {
                        if(runIdValue > tests.size()) {
                            throw new TorrotroException(String.format("Illegal test Id number: %d, please check test Id number.", runIdValue));
                        }
                        tests = tests.subList(runIdValue -1, runIdValue);
                    }
                    startSuite(options, runSource, projectName);
                    Main.log.info(String.format("Read %d tests from %s", tests.size(), options.getRunSourceFilePath(Config.Keys.RUN_SOURCE)));
                    runTestList(options, tests, context);
            }

            // Pops the stage pushed by whichever branch ran, so that teardown logs at the suite
            // level.
            Main.log.popStage();
            runIfSpecified(options, Config.Keys.TEARDOWN).ifPresent(script -> {
                getReporter().suiteScriptPerformed(script.getHeadline(), script.getScript(), script.getScriptOutput(), script.getExitCode(), script.getResult());
            });
        } catch (TorrotroException ex) {
            Main.log.error("Error on Execution: " + ex.getMessage());
            executionFailed = true;
        } finally {
            // db is only opened in the :log branch; in the other branches it stays null.
            if(db != null) {
                db.close();
            }

            // The reporter is still null when internalSetup threw before assigning it, so no suite
            // can be completed and the run halts as an execution error.
            if(getReporter() != null) {
                getReporter().suiteCompleted();
                // Closing the reporter comes after suiteCompleted, and the error and failure flags
                // are read only after both.
                internalTearDown(options);

                boolean hadErrors = getReporter().isHadErrors();
                boolean hadFailures = getReporter().isHadFailures();
                // An execution error comes first; errors and failures together give a combined
                // code. Only a result other than AllGood halts; AllGood returns normally.
                ExitCode res = executionFailed ? ExitCode.ExecutionError :
                        hadErrors && hadFailures ? ExitCode.TestExecutionErrorsAndFailures :
                        hadErrors ? ExitCode.TestExecutionErrors :
                                hadFailures ? ExitCode.TestFailuresFound :
                                        ExitCode.AllGood;

                if (res != ExitCode.AllGood)
                    Main.halt(res);
            }
            else {
                Main.log.error("Error saving execution results.");
                Main.halt(ExitCode.ExecutionError);
            }
        }
    }

    /**
     * Reports the suite start and then runs the SETUP script. A failing setup script is still
     * reported before the run halts with ExecutionError.
     */
    private void startSuite(RunOptions options, String runSource, String projectName) throws TorrotroException {
        getReporter().suiteStarted(projectName , LocalDateTime.now(), runSource);
        runIfSpecified(options, Config.Keys.SETUP).ifPresent(script -> {
            getReporter().suiteScriptPerformed(script.getHeadline(), script.getScript(), script.getScriptOutput(), script.getExitCode(), script.getResult());
            if(script.getResult().notOk()) {
                Main.log.error(String.format("Due to the %s failure, this test is ending.", Config.Keys.SETUP.getPrettyName()));
                Main.halt(ExitCode.ExecutionError);
            }
        });
    }

    /**
     * The program is set up first because the JSON codec needs its global scope to decode events.
     */
    private List<Trace> getSourceBEvents(Path path) throws TorrotroException {
        getBprog().setup();
        JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(getBprog().getGlobalScope());
        return jsonTraceCodec.decode(path);
    }

    /**
     * Public entry for marking the running test failed. It both stores the reason and switches the
     * handler into failed-test mode; a later call replaces an earlier reason.
     */
    public void failTest(ExecutionSummary reason) {
        failReason.set(reason);
        getActuationHandler().setFailedTestMode(true);
    }

    private void internalTearDown(RunOptions options) {
        if(getReporter() != null) {
            getReporter().close();
        }
    }

    /**
     * Runs the program once through a BProgramRunner, with a progress printer and the actuation
     * handler as listeners. failReason is not cleared here; it relies on the clear done in
     * internalSetup.
     */
    protected void runRandomTest(RunOptions options, Context context) throws TorrotroException {
        BProgramRunner rnr = new BProgramRunner(getBprog());
        rnr.addListener(new ExecutionProgressPrinter());
        rnr.addListener(getActuationHandler());

        LocalDateTime startTime = LocalDateTime.now();
        getReporter().testStarted(startTime);
        getActuationHandler().setup(options);

        // A failing before-test script marks the test failed, but the run still goes ahead.
        runIfSpecified(options, Config.Keys.BEFORE_TEST).ifPresent(script -> {
            getReporter().runScriptPerformed(script.getHeadline(), script.getScript(), script.getScriptOutput(), script.getExitCode(), script.getResult());
            if(script.getResult().notOk()) {
                failTest(script);
            }
        });

        //inject RTM to this thread
        RuntimeValuesManager.setCurrent(new RuntimeValuesManager(context, getBprog()));

        try {
            rnr.run();
            // The after-script is chosen by whether anything called failTest during the run.
            var key = failReason.get() == null ?
                    Config.Keys.AFTER_SUCCESS
                    : Config.Keys.AFTER_FAILURE;
            runIfSpecified(options, key).
                    ifPresent(script -> getReporter().runScriptPerformed(script.getHeadline(), script.getScript(), script.getScriptOutput(), script.getExitCode(), script.getResult()));

        } catch (Exception e) {
            // An exception ends the run as an error: the error is recorded before the
            // AFTER_FAILURE script, then failTest stores a fresh error summary and sets
            // failed-test mode.
            Main.log.logError(e);
            failReason.set(new ActuationSummary(ExecutionResult.error(e)));
            runIfSpecified(options, Config.Keys.AFTER_FAILURE).ifPresent(script -> getReporter().runScriptPerformed(script.getHeadline(), script.getScript(), script.getScriptOutput(), script.getExitCode(), script.getResult()));
            failTest(ActuationSummary.error(e));
        } finally {
            // Runs on success and error alike, so the handler is always cleaned and the test is
            // always reported with getRunResult's result.
            getActuationHandler().clean();
            getReporter().testCompleted(startTime, LocalDateTime.now(), getRunResult());
        }
    }

    /**
     * Numeric run ids are passed on as their decimal string.
     */
    protected void runSingleTest(RunOptions options, int runId, Trace trace, Context context) throws TorrotroException {
        runSingleTest(options, Integer.toString(runId), trace, context);
    }

    /**
     * Replays one trace as a single test. Unlike runRandomTest, it clears failReason per test,
     * after the handler setup, and takes the result from runTrace rather than getRunResult.
     */
    protected void runSingleTest(RunOptions options, String runId, Trace trace, Context context) throws TorrotroException {
        //setup inject RTM to this thread
        RuntimeValuesManager.setCurrent(new RuntimeValuesManager(context, getBprog()));
        LocalDateTime startTime = LocalDateTime.now();
        getReporter().testStarted(startTime);

        getActuationHandler().setup(options);
        failReason.set(null);
        runIfSpecified(options, Config.Keys.BEFORE_TEST).ifPresent(script -> {
            getReporter().runScriptPerformed(script.getHeadline(), script.getScript(), script.getScriptOutput(), script.getExitCode(), script.getResult());
            if (script.getResult().notOk()) {
                failTest(script);
            }
        });

        ExecutionResult result = runTrace(runId, trace);
        // The end time is taken before the after-script runs, so the script's duration is not
        // counted in the test's time.
        LocalDateTime endTime = LocalDateTime.now();
        if(result.notOk()) runIfSpecified(options, Config.Keys.AFTER_FAILURE).ifPresent(script -> getReporter().runScriptPerformed(script.getHeadline(), script.getScript(), script.getScriptOutput(), script.getExitCode(), script.getResult()));
        else runIfSpecified(options, Config.Keys.AFTER_SUCCESS).ifPresent(script -> getReporter().runScriptPerformed(script.getHeadline(), script.getScript(), script.getScriptOutput(), script.getExitCode(), script.getResult()));
        getActuationHandler().clean();
        getReporter().testCompleted(startTime, endTime, result);
    }

    /**
     * Each event is evaluated by the thread's current RuntimeValuesManager, which runSingleTest
     * must set first, then passed to the handler as if the program had selected it. A recorded
     * failure does not stop the loop: the remaining events are still sent in failed-test mode, and
     * the result follows the latest failReason. Any exception stops the trace at once and returns
     * an error result.
     */
    protected ExecutionResult runTrace(String runId, Trace trace) {
        ExecutionResult result = ExecutionResult.SUCCESS;
        RuntimeValuesManager rtm = RuntimeValuesManager.getCurrent();
        for (BEvent e : trace.getBEventList()) {
            try {
                var event = rtm.evaluate(e);
                getActuationHandler().eventSelected(getBprog(), event);

                // A failure stored before the first event, such as by a failing before-test
                // script, is picked up here after that event.
                if (failReason.get() != null) {
                    getActuationHandler().setFailedTestMode(true);
                    result = failReason.get().getResult();
                }
            } catch (Exception ex) {
                getActuationHandler().setFailedTestMode(true);
                Main.log.error("Fail running test id " + runId)
                        .logError(ex);
                return ExecutionResult.error(ex);
            }
        }
        return result;
    }

    /**
     * Tests are numbered from 1, and that number is their run id. Progress is logged when verbose
     * or when the integer percentage is a multiple of 10: with 20 tests, test 2 (10%) is logged
     * but test 3 (15%) is not; with 3 tests only test 3 (100%) is.
     */
    protected void runTestList(RunOptions options, List<Trace> tests, Context context) throws TorrotroException {
        for (int i = 0; i < tests.size(); i++) {
            int testNumber = i+1;
            Main.log.swapStage("TEST-"+testNumber);
            int percentage = testNumber*100/tests.size();
            if (Main.isVerbose() || (percentage % 10 == 0)) {
                Main.log.info("Executing test number " +testNumber);
            }
            runSingleTest(options, testNumber, tests.get(i), context);
        }
    }

    /**
     * No stored reason means the test passed.
     */
    private ExecutionResult getRunResult() {
        ExecutionSummary whyFail = failReason.get();
        return whyFail==null ? ExecutionResult.SUCCESS : whyFail.getResult();
    }


    /**
     * Returns empty in a dry run or when the key has no script configured. Keys other than the
     * five test-script keys raise IllegalArgumentException, which is unchecked and so is not
     * caught by go's TorrotroException handler.
     */
    protected Optional<ScriptSummary> runIfSpecified(RunOptions options, Config.Keys key) throws TorrotroException {
        if (options.get(Config.Keys.DRY_RUN, boolean.class)) {
            return Optional.empty();
        }

        if (!EnumSet.of(
                Config.Keys.BEFORE_TEST,
                Config.Keys.AFTER_FAILURE,
                Config.Keys.AFTER_SUCCESS,
                Config.Keys.SETUP,
                Config.Keys.TEARDOWN
                ).contains(key)) {
            throw new IllegalArgumentException("Accepted keys are only for test-related scripts");
        }

        var specifiedScript = options.getOptional(key, String.class);
        return specifiedScript.map(script ->
                executeProcess(key.getPrettyName(), script));
    }

    /**
     * Runtime.exec with a single string splits the command on whitespace and runs it without a
     * shell. Standard error and output are both copied into one buffer and to the log at Error and
     * Fine levels. A non-zero exit gives a fail result; an IOException or interruption gives an
     * error result with exit code -1, and the exception message is appended to any captured
     * output.
     */
    private ScriptSummary executeProcess(String commandTitle, String command) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ScriptSummary scriptSummary;
        try {
            Main.log.pushStage(commandTitle);
            Main.log.info("Running " + commandTitle + " command: " + command);
            OutputStream outputStreamErr = new TeeOutputStream (outputStream,Main.log.asStream(AdaptiveOut.Level.Error));
            OutputStream outputStreamFine = new TeeOutputStream (outputStream,Main.log.asStream(AdaptiveOut.Level.Fine));
            Process process = Runtime.getRuntime().exec(command);
            StreamConnector errStreamGobbler = new StreamConnector(process.getErrorStream(), outputStreamErr);
            StreamConnector outStreamGobbler = new StreamConnector(process.getInputStream(), outputStreamFine);
            outStreamGobbler.start();
            errStreamGobbler.start();
            int exitCode = process.waitFor();
            // The connectors may still be copying what the script wrote just before it ended.
            outStreamGobbler.join();
            errStreamGobbler.join();
            Main.log.info("Done running " + commandTitle + " command: " + command);
            if(exitCode != 0) {
                String failMessage = "Running " + commandTitle + " exit with an error " + "(exit code = " + exitCode + ")";
                scriptSummary = new ScriptSummary(commandTitle,command,outputStream.toByteArray(), exitCode, ExecutionResult.fail(failMessage));
            } else {
                scriptSummary = new ScriptSummary(commandTitle, command, outputStream.toByteArray(), exitCode, ExecutionResult.SUCCESS);
            }
        } catch (IOException | InterruptedException e) {
            Main.log.error(e.getMessage());

            var scriptOutput =
                    outputStream.size() == 0 ?
                            e.getMessage().getBytes():
                            ArrayUtils.addAll(outputStream.toByteArray(), ("\n\nError:\n" + e.getMessage()).getBytes());

            scriptSummary =
                    new ScriptSummary(commandTitle, command, scriptOutput, -1, ExecutionResult.error(e));
            return scriptSummary;
        } finally {
            // Pops the stage pushed above on every path, including the early return from the catch
            // block.
            Main.log.popStage();
        }
        return scriptSummary;
    }

    public ActuationHandler getActuationHandler() {
        return actuationHandler;
    }

    /**
     * Replaces the handler chosen by internalSetup; a call made before go is overwritten by that
     * setup.
     */
    public void setActuationHandler(ActuationHandler actuationHandler) {
        this.actuationHandler = actuationHandler;
    }

    protected TorrotroBProgram getBprog() {
        return bprog;
    }

    protected SuiteExecutionReporter getReporter() {
        return reporter;
    }

}
