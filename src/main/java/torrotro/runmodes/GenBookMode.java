/*
 * Turns a run-source file of traces into test books by replaying each trace through a freshly
 * built behavioral program. go works out the output path and builds a bootstrap program whose
 * scope supplies the JSON codec. It then reads the traces and starts every configured book
 * creator. For each trace it builds a new program from the same builder, replays the trace plus a
 * closing event with a playback strategy, and lets the scripts fill a TestBookScenario placed in
 * the global scope. Each creator then receives each finished scenario and finally the whole list,
 * in that order.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsCodeEvaluationException;
import il.ac.bgu.cs.bp.bpjs.execution.BProgramRunner;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListenerAdapter;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;
import il.ac.bgu.cs.bp.bpjs.model.SafetyViolationTag;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.mozilla.javascript.EcmaError;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.PlaybackESS;
import torrotro.bprogram.TestPlan;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.bprogram.Trace;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesActuator;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.testbooks.HPQCXlsTestBookCreator;
import torrotro.testbooks.HtmlTestBookCreator;
import torrotro.testbooks.StepElement;
import torrotro.testbooks.TestBookCreator;
import torrotro.testbooks.TestBookScenario;

/**
 * Generates test books from run sources
 */
public class GenBookMode implements RunMode {

    @Override
    public void go(RunOptions options) throws TorrotroException {
        Main.log.swapStage("GEN-BOOK");
        Path runSourcePath = RunMode.getEnsembleFilePath(options, Config.Keys.GEN_BOOK_SOURCE);
        String outputFileName = runSourcePath.getFileName().toString();
        // The extension is dropped case-insensitively, so "Ensemble.JSON" gives the base name
        // "Ensemble" for the book.
        if (outputFileName.toLowerCase().endsWith(".json")) {
            outputFileName = outputFileName.substring(0, outputFileName.length() - 5);
        }
        Path defaultOutputPath = options.getLocation(RunOptions.ProjectLocation.TestBook).resolve(outputFileName);
        Path outFile = options.getDestinationFilePath(defaultOutputPath);
        Main.log.info("Generating test docs in " + outFile.toAbsolutePath());
        RunMode.handleOutputDirectory(defaultOutputPath, outFile);

        String testBookFunction = options.get(Config.Keys.GEN_BOOK_GENERATOR, String.class);
        try (var ctxt = BPjs.enterRhinoContext()) {
            var tbpBuilder = new TorrotroBProgramBuilder(options);
            tbpBuilder.setRunMode(RunModeOption.GenTestBook);
            tbpBuilder.setBProgramName(options.getProjectPath().normalize().getFileName().toString());
            tbpBuilder.setProjectDirectory(options.getProjectPath());

            tbpBuilder.addResource("freeMarkerTemplates/testBooks/test-book-connect.js");
            // The configured function name is spliced into a script that assigns it to a global,
            // so a name the scripts do not define fails with a ReferenceError. The EcmaError
            // handler below catches this.
            tbpBuilder.addString("__pvg_testBookFunction =" + testBookFunction + ";");
            TorrotroBProgram bprog = tbpBuilder.build();
            bprog.setup();

            // Note - the bprog here is for the "bootStrapping" stage and cannot be used for running examples.
            JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(bprog.getGlobalScope());

            // Read ensemble from file
            Main.log.info("Reading run source " + runSourcePath.toAbsolutePath().normalize());
            // Traces are kept as a list, so duplicates and file order are kept, and scenario
            // numbers follow that order.
            List<Trace> ensembleTraces = jsonTraceCodec.decode(runSourcePath);
            TestPlan ensemble = new TestPlan(ensembleTraces);
            Main.log.info("read " + ensemble.getSize() + " scenarios");


            Set<TestBookCreator> bookCreators = createCreators(options);
            bookCreators.forEach(c -> c.startBook(ensemble, outFile, options));

            // One event instance is shared by all scenarios. It is put in each new program's scope
            // so the scripts can recognize the end of a replay.
            BEvent testDocEndEvent = new BEvent("TEST_BOOK_END_EVENT");

            int counter = 1;
            List<TestBookScenario> scenarios = new ArrayList<>(ensemble.getSize());
            for (Trace trace : ensemble.getTraces()) {
                // A new program is built for every trace so that no state from a previous replay
                // carries over.
                bprog = tbpBuilder.build();

                bprog.putInGlobalScope("TEST_BOOK_END_EVENT", testDocEndEvent);

                // The original trace is left unchanged. Book creators later receive the trace
                // without the added end event.
                Trace terminatedTrace = getTerminatedTrace(testDocEndEvent, trace);

                PlaybackESS ess = new PlaybackESS(terminatedTrace);
                bprog.setEventSelectionStrategy(ess);

                TestBookScenario curScenario = new TestBookScenario();
                curScenario.setTitle("Test " + counter);
                bprog.putInGlobalScope("TEST_SCENARIO", curScenario);

                BProgramRunner rnr = new BProgramRunner(bprog);

                // Listener methods cannot throw the checked exception, so the first runner error
                // is held here and rethrown after run returns.
                var tRef = new AtomicReference<TorrotroException>();

                rnr.addListener(new BProgramRunnerListenerAdapter() {
                    @Override
                    public void error(BProgram bp, Exception ex) {
                        tRef.set(new TorrotroException("Error in book creation logic: " +
                                ex.getLocalizedMessage(), ex));
                    }

                    @Override
                    public void assertionFailed(BProgram bp, SafetyViolationTag theFailedAssertion) {
                        // A failed assertion marks the scenario as a violation and stops the
                        // replay early. The partial scenario is still passed to the creators.
                        curScenario.setViolationMessage(theFailedAssertion.getMessage());
                        curScenario.addTag("Violation");
                        curScenario.addElement(new StepElement("Violation", theFailedAssertion.getMessage()));
                        rnr.halt();
                    }
                });

                // The manager is installed as the current one before the run, because the actuator
                // acts on each selected event during replay.
                RuntimeValuesManager.setCurrent(new RuntimeValuesManager(ctxt, bprog));
                rnr.addListener(new BProgramRunnerListenerAdapter() {
                    final RuntimeValuesActuator rtv = new RuntimeValuesActuator();

                    @Override
                    public void eventSelected(BProgram bp, BEvent theEvent) {
                        rtv.actuate(bp, theEvent);
                    }
                });
                // Soft mode is switched on for the manager set just above, before the runner
                // starts.
                RuntimeValuesManager.getCurrent().setSoftMode(true);

                rnr.run();
                if (tRef.get() != null)
                    throw tRef.get();
                curScenario.generateHeaderTablesFromTags();
                bookCreators.forEach(c -> c.processSingleScenario(curScenario, trace, options));
                scenarios.add(curScenario);
                counter++;
                // The counter is one ahead of the number of finished scenarios, so the message
                // shows the counter value each time it reaches a multiple of 20.
                if (counter % 20 == 0) Main.log.info(counter + " tests created.");
            }

            bookCreators.forEach(c -> c.endBook(scenarios, ensemble, options));
            // Any one creator's path is reported. If the set is empty, for example when only pdf
            // was requested, the computed output path is reported instead.
            String testBookPath = bookCreators.stream()
                    .findAny()
                    .map(TestBookCreator::getTestBookPath)
                    .orElse(outFile)
                    .toAbsolutePath()
                    .normalize()
                    .toString();
            // Subtracting one undoes the extra increment, so the total equals the number of traces
            // replayed.
            Main.log.info(String.format("Done creating %,d tests.\nTest book is ready at %s", counter - 1, testBookPath));
        } catch (IOException ex) {
            Main.log.error("Error reading ensemble").logError(ex);
            Main.halt(ExitCode.IOError);
        } catch (BPjsCodeEvaluationException ex) {
            Main.log.error("js error:").logError(ex);
            Main.halt(ExitCode.ExecutionError);
        } catch (EcmaError ecmaError) {
            // Only a ReferenceError naming the configured generator function is turned into a
            // model-integrity exit. Other JavaScript errors propagate.
            if (ecmaError.getMessage().startsWith("ReferenceError: \"" + testBookFunction + "\" is not defined")) {
                Main.log.error("\"" + testBookFunction + "\" function of test book generation is missing, for more information https://docs.vendor.example/cli/0.9.5/subcommands/gen-book.html#_description");
                Main.halt(ExitCode.ModelIntegrity);
            } else {
                throw ecmaError;
            }
        }

    }

    /**
     * The copy is sized one larger than the trace so the end event can be appended without growing
     * the list.
     */
    private static Trace getTerminatedTrace(BEvent testDocEndEvent, Trace trace) {
        List<BEvent> terminatedTraceEvents = new ArrayList<>(trace.getSize() + 1);
        terminatedTraceEvents.addAll(trace.getBEventList());
        terminatedTraceEvents.add(testDocEndEvent);
        return new Trace(terminatedTraceEvents);
    }

    private Set<TestBookCreator> createCreators(RunOptions options) {
        // With no format configured the book is HTML only. Unknown format names are skipped
        // silently, and pdf or Excel names only log a warning, so the returned set can be empty.
        if (options.getOutputFormats(Config.Keys.TEST_BOOK_FORMAT).isEmpty()) {
            return Collections.singleton(new HtmlTestBookCreator());
        } else {
            Set<TestBookCreator> retVal = new HashSet<>();
            for (String format : options.getOutputFormats(Config.Keys.TEST_BOOK_FORMAT)) {
                format = format.toLowerCase();
                switch (format) {
                    case "html" -> retVal.add(new HtmlTestBookCreator());
                    case "pdf" -> Main.log.warn("PDF format not supported yet");
                    case "excel", "xls", "xlsx" -> Main.log.warn("Excel format not supported yet");
                    case "qc-xls" -> retVal.add(new HPQCXlsTestBookCreator());
                }
            }
            return retVal;
        }
    }
}
