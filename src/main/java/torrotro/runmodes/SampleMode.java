/*
 * Draws execution traces from a behavioral program and writes them to a sample file, as JSON or as
 * XES depending on the output file's extension. Entry is go or createSampleFile: each resolves the
 * output path into the outPath field, which the later steps read. In "random" mode the program is
 * run repeatedly and distinct traces are collected in a set until enough are new or too many runs
 * in a row add nothing. In "full" mode a depth-first verifier walks every path, and a separate
 * consumer thread drains the traces from a bounded queue to the file.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.analysis.DfsBProgramVerifier;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTraceInspection;
import il.ac.bgu.cs.bp.bpjs.analysis.ForgetfulVisitedStateStore;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;
import il.ac.bgu.cs.bp.bpjs.execution.BProgramRunner;
import il.ac.bgu.cs.bp.bpjs.execution.jsproxy.BpLog;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListenerAdapter;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.InMemoryEventLoggingListener;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import torrotro.AdaptiveOut;
import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.bprogram.Trace;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.FiniteTracesInspection;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.runsourceio.JsonTraceCodecUtils;
import torrotro.runsourceio.XesEncoder;
import torrotro.util.EquialiableJsonObject;

/**
 * outPath is set by go or createSampleFile and read by every later write, so those two must run
 * before any handle method.
 */
public class SampleMode implements RunMode {

	public static final String DEFAULT_OUTPUT_NAME = "samples.json";
	private Path outPath;

	/**
	 * Copies the event's NativeObject data into a HashMap so the XES encoder gets plain Java maps.
	 * If the data is not a NativeObject, the cast fails and the event is returned unchanged; a
	 * null payload makes the HashMap constructor throw, with the same result.
	 */
	private static BEvent mapDataFieldToHashMap(BEvent event) {
		try {
			return new BEvent(event.name, new HashMap<>((NativeObject) event.getData()));
		} catch (Exception ex) { // For not NativeObject
			return event;
		}
	}

	public SampleMode() {}

	@Override
	public void go(RunOptions opt) throws TorrotroException {
		// Resolved before anything else because writeSamplesToFile and the handle methods read the
		// field.
		outPath = getOutPath(opt);

		Main.log.swapStage("SAMPLER");
		final Instant start = Instant.now();

		// The reported duration is truncated to whole seconds, so a run of 1.9 seconds logs 1.
		writeSamplesToFile(opt);
		Main.log.info(String.format("Duration: %,d seconds.",
				Duration.between(start, Instant.now()).getSeconds()));
		Main.log.info("Sample file: " + outPath);
	}

	/**
	 * Errors are logged here and end the program with ExecutionError.
	 */
	public void writeSamplesToFile(RunOptions opt) {
		try {
			boolean deletePrevSamples =
					opt.get(Config.Keys.SAMPLE_OVERWRITE, boolean.class);

			// Check if output directory exists:
			Path defaultOutputPath =
					opt.getLocation(RunOptions.ProjectLocation.RunSource).resolve(DEFAULT_OUTPUT_NAME);
			// The same default as getOutPath is passed so the output directory is checked against
			// the path actually in use.
			RunMode.handleOutputDirectory(defaultOutputPath, outPath);
			Main.log.fine(String.format("Writing scenarios to %s.", outPath));
			if (deletePrevSamples) {
				Main.log.info(
						String.format("The content of %s has been overridden due to the --overwrite flag.",
								outPath));
			} else {
				Main.log.fine(String.format(
						"Adding new scenarios to %s. " + "Run with --overwrite flag if you wish to "
								+ "delete the old scenarios.",
						outPath));
			}
			int sampleSize = opt.get(Config.Keys.SAMPLE_SIZE, int.class);
			// The format is chosen by suffix alone: "run.xes" goes to XES and "samples.json" or
			// any other name goes to JSON.
			if (outPath.getFileName().toString().endsWith("xes")) {
				handleXesFile(opt, sampleSize);
			} else {
				handleJsonFile(opt, sampleSize);
			}
		} catch (TorrotroException | IOException | RhinoException | ClassNotFoundException e) {
			// Any failure here ends the process through Main.halt rather than being thrown to the
			// caller.
			Main.log.error("Error during sampling").logError(e);
			Main.halt(ExitCode.ExecutionError);
		}
	}

	/**
	 * Unlike writeSamplesToFile, this always writes JSON whatever the file extension, and uses the
	 * caller's sampleSize instead of the configured one. TorrotroException is not caught here and
	 * reaches the caller.
	 */
	public void createSampleFile(RunOptions opt, int sampleSize) throws TorrotroException {
		outPath = getOutPath(opt);

		Main.log.swapStage("SAMPLER");
		try {
			// Check if output directory exists:
			Path defaultOutputPath =
					opt.getLocation(RunOptions.ProjectLocation.RunSource).resolve(DEFAULT_OUTPUT_NAME);
			RunMode.handleOutputDirectory(defaultOutputPath, outPath);

			handleJsonFile(opt, sampleSize);
		} catch (IOException | ClassNotFoundException e) {
			Main.log.error("Error during sampling").logError(e);
			Main.halt(ExitCode.ExecutionError);
		}
	}

	private void handleJsonFile(RunOptions opt, int sampleSize)
			throws TorrotroException, IOException, ClassNotFoundException {
		String algorithm = opt.get(Config.Keys.SAMPLE_ALGORITHM, String.class);
		// Only "random" and "full" are accepted; any other value raises a TorrotroException that
		// names the bad value.
		switch (algorithm) {
			case "random" -> {
				Set<List<EquialiableJsonObject>> samples =
						extractRandomPathsFromTheModel(opt, sampleSize);
				JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec();
				jsonTraceCodec.writeJsonEvents(outPath, new ArrayList<>(samples));
				Main.log.info(String.format("Wrote %,d samples to file.", samples.size()));
			}
			case "full" -> {
				// Full mode writes through its own consumer thread, so no codec call is needed
				// here. The returned count is used for the log line.
				int size = extractDfsPathsFromTheModel(opt);
				Main.log.info(String.format("Wrote %,d samples to file.", size));
			}
			default -> throw new TorrotroException(
					"sample algorithm is wrong: '" + algorithm + "', " + "algorithm options are: random, full.");
		}
	}

	private void handleXesFile(RunOptions opt, int sampleSize) throws TorrotroException, IOException {
		// XES output cannot be appended to. An existing file with overwrite off stops the run with
		// BadRequest before any sampling.
		if (readExistSampleFile(opt)) {
			Main.log.info(String.format("The file %s already exists but adding records of XES file is not supported.\n"
					+ "Use the --overwrite flag for deleting this file. Stopping.", outPath));
			Main.halt(ExitCode.BadRequest);
		}
		Set<Trace> samples = extractPathsFromTheModelXes(opt, sampleSize);
		// Convert NativeObject event data to HashMaps before writing the XES file
		Set<Trace> updatedSamplesXes =
				samples.stream()
						.map(test -> test.getBEventList().stream()
								.map(
										SampleMode::mapDataFieldToHashMap)
								.collect(Collectors.toList()))
						.map(Trace::new).collect(Collectors.toSet());
		XesEncoder.writeEnsemble(outPath, updatedSamplesXes);
	}

	/**
	 * Same stopping rule as the random JSON path, but this version keeps raw Trace objects and
	 * counts every distinct trace toward sampleSize. It does not seed the set from a file.
	 */
	private Set<Trace> extractPathsFromTheModelXes(RunOptions options, int sampleSize) {
		Main.log.fine(String.format("Sampling %,d random paths", sampleSize));
		Set<Trace> samples = new HashSet<>();
		int notGrowingCounter = 0;
		int notGrowingThreshold =
				options.get(Config.Keys.NOT_GROWING_THRESHOLD, int.class);
		TorrotroBProgramBuilder torrotroBProgramBuilder = new TorrotroBProgramBuilder(options);
		boolean firstRun = true;
		try (Context ctxt = BPjs.enterRhinoContext()) {
			// Stops once sampleSize distinct traces are held or notGrowingThreshold runs in a row
			// produce only duplicates. For example, with a threshold of 50 and a model that has 10
			// possible traces, it stops after 50 repeats even when sampleSize is 100.
			while (samples.size() < sampleSize && notGrowingCounter < notGrowingThreshold) {
				TorrotroBProgram bprog =
						Main.setupBProgram(options, torrotroBProgramBuilder, firstRun);
				firstRun = false;
				BProgramRunner runner = new BProgramRunner(bprog);
				InMemoryEventLoggingListener eventLogger =
						runner.addListener(createEventSampler());
				runner.run();

				// Set.add returns false for a trace equal to one already held, and that run counts
				// toward the no-growth limit.
				boolean newTraceAdded = samples.add(new Trace(eventLogger.getEvents()));
				if (newTraceAdded) {
					notGrowingCounter = 0;
				} else {
					notGrowingCounter++;
				}
			}
		}

		return samples;
	}

	/**
	 * Extracts random traces from the model.
	 * 
	 * @return The set of resulting traces.
	 */
	public Set<List<EquialiableJsonObject>> extractRandomPathsFromTheModel(RunOptions options, int sampleSize) {
		Main.log.info(String.format("Sampling %d random paths", sampleSize));
		TorrotroBProgramBuilder torrotroBProgramBuilder = new TorrotroBProgramBuilder(options);
		boolean firstRun = true;
		Set<List<EquialiableJsonObject>> jsonBEvents = new HashSet<>();
		// When the existing file is kept, its traces seed the set. Re-sampling one of them then
		// counts as a duplicate, not a new scenario.
		if (readExistSampleFile(options)) {
			TorrotroBProgram bprog =
					Main.setupBProgram(options, torrotroBProgramBuilder);
			bprog.setup();
			jsonBEvents = JsonTraceCodec.getJsonEvents(getOutPath(options));
		}

		int notGrowingCounter = 0;
		int scenariosAddedThisRound = 0;
		long rounds = 0;
		int notGrowingThreshold =
				options.get(Config.Keys.NOT_GROWING_THRESHOLD, int.class);
		// A value of zero or less means no length limit, and no halting listener is added.
		final int maxLength = options.get(Config.Keys.MAX_LENGTH.getLabel(), Integer.class);

		try (Context ctxt = BPjs.enterRhinoContext()) {
			// Only traces added in this call count toward sampleSize, so traces loaded from the
			// file do not shorten the run.
			while (scenariosAddedThisRound < sampleSize && notGrowingCounter < notGrowingThreshold) {
				TorrotroBProgram bprog = Main.setupBProgram(options, torrotroBProgramBuilder, firstRun);
				if (bprog != null)
					bprog.setLogLevel(BpLog.LogLevel.Off);
				firstRun = false;
				BProgramRunner runner = new BProgramRunner(bprog);
				InMemoryEventLoggingListener eventLogger = runner.addListener(new InMemoryEventLoggingListener());

				// if there is a limit for the max length, add a listener that watches how long the trace is getting!
				if (maxLength > 0) {
					// A fresh listener is built for each run, so the count starts at zero for
					// every trace. With maxLength 3 the runner is halted when the third event is
					// selected.
					BProgramRunnerListenerAdapter maxLengthListener = new BProgramRunnerListenerAdapter() {
						final AtomicInteger currentLength = new AtomicInteger(0);

						@Override
						public void eventSelected(BProgram bp, BEvent theEvent) {
							if (currentLength.incrementAndGet() >= maxLength) {
								runner.halt();
							}
						}
					};
					runner.addListener(maxLengthListener);
				}

				runner.run();
				// The run's global scope is needed to turn event data into JSON, so conversion
				// happens right after the run and before the next program replaces it.
				Scriptable scope = bprog.getGlobalScope();
				boolean isNewTrace = jsonBEvents.add(eventLogger.getEvents().stream()
						.map((event) -> new EquialiableJsonObject(JsonTraceCodecUtils.eventToJson(event, scope)))
						.collect(Collectors.toList()));
				if (isNewTrace) {
					notGrowingCounter = 0;
					scenariosAddedThisRound++;
				} else {
					notGrowingCounter++;
				}
				rounds++;
				// Progress is logged every 100 runs, for example after runs 100, 200 and 300,
				// whether or not those runs added anything.
				if (rounds % 100 == 0) {
					Main.log.info(String.format("%,d scenarios added.", scenariosAddedThisRound));
					if (Main.log.getLevel().ordinal() <= AdaptiveOut.Level.Fine.ordinal()) {
						Main.log.fine(String.format(" No-grow count: %,d", notGrowingCounter));
					}
				}
			}
		}
		return jsonBEvents;
	}

	public int extractDfsPathsFromTheModel(RunOptions options) {
		Main.log.info("Sampling all paths");

		// Capacity 1024: when the consumer falls behind, the verifier blocks on enqueue instead of
		// piling up traces in memory.
		BlockingQueue<Trace> blockingQueue = new ArrayBlockingQueue<>(1024);
		AtomicInteger counter = new AtomicInteger();
		// The default of 1000 is used only when no maximum length is configured.
		int maxLen =
				options.getOptional(Config.Keys.MAX_LENGTH, Integer.class).orElse(1000);
		// The counter goes to the enqueuer, and its final value, read after the consumer finishes,
		// is what this method returns.
		final TraceEnqueuer outputEnqueuer = new TraceEnqueuer(counter, blockingQueue);
		ExecutionTraceInspection tracesInspection =
				new FiniteTracesInspection("full trace", maxLen) {
					@Override
					protected void finiteTraceFound(ExecutionTrace et) {
						outputEnqueuer.enqueue(et);
					}
				};
		try {
			TorrotroBProgramBuilder torrotroBProgramBuilder = new TorrotroBProgramBuilder(options);
			TorrotroBProgram bprog =
					Main.setupBProgram(options, torrotroBProgramBuilder);
			FileConsumer fileConsumer =
					new FileConsumer(blockingQueue, bprog, outPath);
			Thread consumerThread = new Thread(fileConsumer);
			consumerThread.start();

			DfsBProgramVerifier vfr = new DfsBProgramVerifier(bprog);
			vfr.addInspection(tracesInspection);
			// A forgetful store keeps no record of visited states, so states reached by different
			// paths are explored again. Every path is then enumerated, not just every state.
			vfr.setVisitedStateStore(new ForgetfulVisitedStateStore());
			vfr.setMaxTraceLength(maxLen + 1);
			// Traces cut off at the verifier's length limit are also sent to the output, so long
			// or endless paths appear as prefixes and are not lost.
			vfr.setProgressListener(new DfsBProgramVerifier.ProgressListener() {
				@Override
				public void started(DfsBProgramVerifier vfr) {}

				@Override
				public void iterationCount(long count, long statesHit, DfsBProgramVerifier vfr) {}

				@Override
				public void maxTraceLengthHit(ExecutionTrace aTrace, DfsBProgramVerifier vfr) {
					outputEnqueuer.enqueue(aTrace);
				}

				@Override
				public boolean violationFound(Violation aViolation, DfsBProgramVerifier vfr) {
					// Returning true keeps the search running past violations, so sampling is not
					// cut short by them.
					return true;
				}

				@Override
				public void done(DfsBProgramVerifier vfr) {}
			});
			try {
				vfr.verify(bprog);
			} finally {
				// The poison trace goes in only after verify has ended, also when it throws, so the
				// consumer sees every enqueued trace and then stops. Joining the consumer means the
				// returned count is read once all writing has finished.
				blockingQueue.put(FileConsumer.POISON_TRACE);
			}
			consumerThread.join();
			return counter.get();
		} catch (Exception e) {
			// Checked failures, including an interrupted join, are rethrown unchecked, which fits
			// this method's signature.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get the path to the output file: where the samples had been written to.
	 *
	 * @param opt The runtime options
	 * @return The path to the output file.
	 */
	private Path getOutPath(RunOptions opt) {
		// The default is RunSource/samples.json. The destination option may replace it, and the
		// result is made absolute and normalized.
		Path defaultOutputPath =
				opt.getLocation(RunOptions.ProjectLocation.RunSource).resolve(DEFAULT_OUTPUT_NAME);
		return opt.getDestinationFilePath(defaultOutputPath).toAbsolutePath().normalize();
	}

	private boolean readExistSampleFile(RunOptions opt) {
		boolean deletePrevSamples =
				opt.get(Config.Keys.SAMPLE_OVERWRITE, boolean.class);
		Path outFile = getOutPath(opt);
		// True only when overwrite is off and the file already exists. With the flag on, an
		// existing file counts as absent.
		return !deletePrevSamples && Files.exists(outFile);
	}

	/**
	 * Creates an event-logger, which is used in turn to create a
	 * {@link java.util.List list} of {@link BEvent}s that
	 * were emitted since the program began running. The list is
	 * a "trace" of the program's events.
	 *
	 * @return An event-logger listener
	 */
	private static InMemoryEventLoggingListener createEventSampler() {
		return new InMemoryEventLoggingListener() {
			@Override
			public void error(BProgram bp, Exception ex) {
				// Errors during a run are logged instead of ending the process, so the sampling
				// loop carries on with whatever events were recorded.
				Main.log.error("Failure sampling scenario").logError(ex);
			}
		};
	}
}
