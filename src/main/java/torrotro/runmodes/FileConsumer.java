/*
 * Drains traces from a blocking queue on its own runnable and streams them into one JSON array
 * file. It blocks on each take until a producer supplies the next trace, and it stops when it sees
 * the shared POISON_TRACE sentinel. Each trace is encoded with the codec for the program's global
 * scope.
 */
package torrotro.runmodes;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.Trace;
import torrotro.runsourceio.JsonTraceCodec;

/**
 * Takes traces from a queue {@link BlockingQueue} and writes them to a json file.
 */
public class FileConsumer implements Runnable {
    private final BlockingQueue<Trace> queue;
    private final Path destination;
    private final TorrotroBProgram bprog;

    /**
     * The sentinel is matched by reference, so producers must enqueue this exact instance. A
     * separate empty trace is written like any other.
     */
    public static final Trace POISON_TRACE = new Trace(new ArrayList<>());

    public FileConsumer(BlockingQueue<Trace> queue, TorrotroBProgram bprog, Path destination) {
        this.queue = queue;
        this.destination = destination;
        this.bprog = bprog;
    }

    @Override
    public void run() {
        try (
                var writer = new JsonWriter(Files.newBufferedWriter(destination))
        ) {
            // The first take happens before the array opens. If the sentinel arrives first, the
            // file holds an empty array.
            Trace trace = queue.take();
            JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(bprog.getGlobalScope());
            writer.beginArray();
            while (trace != POISON_TRACE) {
                jsonTraceCodec.encodeTrace(writer, trace);
                trace = queue.take();
            }
            // The array is closed only when the sentinel arrives. An I/O error or an interrupt
            // stops writing with the array still open.
            writer.endArray();
        } catch (IOException | InterruptedException e) {
            Main.log.error("Error occur while trying to write the sample to path file: " + destination.toAbsolutePath().normalize()).logError(e);
            Main.halt(ExitCode.ExecutionError);
        }
    }

}
