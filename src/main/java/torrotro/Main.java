/*
 * Parses the command line into a run mode, a project folder, an output path and option values,
 * builds RunOptions from them, and hands control to the mode named by the first argument. Every
 * outcome ends in halt, which flushes standard output and exits with an ExitCode number. Usage
 * errors, a missing spec, run-mode errors and model errors each end the process at once. The
 * static runMode set here is read later by setupBProgram, which builds programs for the modes.
 */
package torrotro;

import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsException;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.SimpleEventSelectionStrategy;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.Map;

import org.mozilla.javascript.RhinoException;

import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.runmodes.EnsembleMode;
import torrotro.runmodes.GenBookMode;
import torrotro.runmodes.GenJsMode;
import torrotro.runmodes.RunMode;
import torrotro.runmodes.SampleMode;
import torrotro.runmodes.TestExecutionMode;

/**
 * The command line: {@code torrotro <command> [--<option> [value]]... <project-dir>}.
 */
public class Main {

    /**
     * Shared by the whole program; --verbose lowers it to Fine.
     */
    public static AdaptiveOut log = new AdaptiveOut(System.out, AdaptiveOut.Level.Info);
    public static RunOptions options;
    private static boolean verbose = false;
    private static RunModeOption runMode;

    public static void main(String[] args) {
        if (args.length == 0) {
            usage("No command given.");
        }
        runMode = RunModeOption.fromCommand(args[0]);
        if (runMode == null) {
            usage("Unknown command: " + args[0]);
        }
        Map<Config.Keys, Object> commandLine = new EnumMap<>(Config.Keys.class);
        Path output = null;
        Path project = Paths.get(".");
        // For example "sample --size 50 --overwrite proj" gives SAMPLE_SIZE 50, SAMPLE_OVERWRITE
        // true and project proj. A later bare argument replaces an earlier one.
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if (!arg.startsWith("--")) {
                project = Paths.get(arg);
                continue;
            }
            String label = arg.substring(2);
            if (label.equals("verbose")) {
                verbose = true;
                log.setLevel(AdaptiveOut.Level.Fine);
                continue;
            }
            Config.Keys key = Config.Keys.fromLabel(label);
            // Boolean keys are flags: their presence sets true and no value is consumed.
            if (key != null && key.isFlag()) {
                commandLine.put(key, true);
                continue;
            }
            // output is the only label besides verbose that is not a key; it and every non-flag
            // key take the next argument as value.
            if (key == null && !label.equals("output")) {
                usage("Unknown option: " + arg);
            }
            if (i + 1 >= args.length) {
                usage("Option " + arg + " needs a value.");
            }
            String value = args[++i];
            if (key == null) {
                output = Paths.get(value);
                continue;
            }
            try {
                commandLine.put(key, key.parse(value));
            } catch (IllegalArgumentException e) {
                usage("Bad value of " + arg + ": " + value);
            }
        }

        try {
            options = new RunOptions(project, commandLine, output);
            // Options are read before this check, so a bad config.properties is reported even when
            // the folder has no spec.
            if (!TorrotroBProgramBuilder.hasSpec(project)) {
                log.error("No model found: " + project.toAbsolutePath().normalize()
                        + " has no spec/**/*.js files.");
                halt(ExitCode.BadRequest);
            }
            RunMode mode = switch (runMode) {
                case Sample -> new SampleMode();
                case Ensemble -> new EnsembleMode();
                case GenTestBook -> new GenBookMode();
                // gen-js is the only mode given a program up front, and it is built with the
                // first-run check.
                case GenJs -> new GenJsMode(setupBProgram(options));
                case Run -> new TestExecutionMode();
            };
            mode.go(options);
        } catch (TorrotroException e) {
            log.error(e.getMessage());
            halt(ExitCode.ExecutionError);
        }
        // Reached only when the mode returns normally.
        halt(ExitCode.AllGood);
    }

    private static void usage(String problem) {
        log.error(problem);
        StringBuilder sb = new StringBuilder("Usage: torrotro <command> [--<option> [value]]... <project-dir>\nCommands:");
        for (RunModeOption option : RunModeOption.values()) {
            sb.append(' ').append(option.getCommand());
        }
        sb.append("\nOptions: --verbose --output <path>");
        for (Config.Keys key : Config.Keys.values()) {
            sb.append(" --").append(key.getLabel()).append(key.isFlag() ? "" : " <value>");
        }
        log.info(sb.toString());
        halt(ExitCode.BadRequest);
    }

    /**
     * Ends the program with the code.
     */
    public static void halt(ExitCode code) {
        System.out.flush();
        System.exit(code.getCode());
    }

    public static boolean isVerbose() {
        return verbose;
    }

    public static TorrotroBProgram setupBProgram(RunOptions opt) {
        return setupBProgram(opt, new TorrotroBProgramBuilder(opt));
    }

    public static TorrotroBProgram setupBProgram(RunOptions opt, TorrotroBProgramBuilder builder) {
        return setupBProgram(opt, builder, true);
    }

    /**
     * Builds a program with random event selection. On the first run the model is evaluated once,
     * so that its errors are reported, and what was loaded is logged.
     */
    public static TorrotroBProgram setupBProgram(RunOptions opt, TorrotroBProgramBuilder builder, boolean firstRun) {
        // Left alone when main has not set a mode, so the builder keeps its default Run.
        if (runMode != null) {
            builder.setRunMode(runMode);
        }
        try {
            // The checked program is evaluated and then discarded. build makes a new one on each
            // call, so the returned program has not been set up yet.
            if (firstRun) {
                builder.getLibrariesInUse().forEach(l -> log.fine("Using library " + l.getName()));
                TorrotroBProgram check = builder.build();
                check.getSourceNames().forEach(name -> log.fine("Loading " + name));
                check.setup();
            }
            TorrotroBProgram bprog = builder.build();
            bprog.setEventSelectionStrategy(new SimpleEventSelectionStrategy());
            return bprog;
        } catch (BPjsException | RhinoException e) {
            log.error("Error in the model").logError(e);
            halt(ExitCode.JSError);
        } catch (IOException e) {
            log.error("Error reading the model").logError(e);
            halt(ExitCode.IOError);
        }
        return null;
    }
}
