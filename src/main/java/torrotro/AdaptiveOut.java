/*
 * Prints leveled messages to one stream, each line prefixed with the open stages and marked when
 * it is a warning or error. Every output path ends in log, which filters by level: the level
 * methods, boldLog, logError and the line-buffered stream from asStream all go through it. The
 * stage stack is shared state, so a push left unpopped keeps prefixing every later line.
 */
package torrotro;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Staged console log. Each line is prefixed with the current stage names; lines below the log
 * level are dropped.
 */
public class AdaptiveOut {

    /**
     * From the most verbose to the least.
     */
    public enum Level {
        Fine, Info, Warn, Error
    }

    private final PrintStream out;
    private final Deque<String> stages = new ArrayDeque<>();
    private Level level;

    public AdaptiveOut(PrintStream out, Level level) {
        this.out = out;
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public AdaptiveOut log(Level lvl, String message) {
        // Levels compare by declaration order: with level Info, Fine (ordinal 0) is dropped, while
        // Info, Warn and Error pass. Stages sample and run give the prefix "[sample/run] ".
        if (lvl.ordinal() >= level.ordinal()) {
            String prefix = stages.isEmpty() ? "" : "[" + String.join("/", stages) + "] ";
            String mark = lvl == Level.Warn ? "WARNING: " : lvl == Level.Error ? "ERROR: " : "";
            synchronized (out) {
                // The -1 limit keeps trailing empty parts, so "a\n" prints "a" and then a line
                // holding only the prefix. Locking the stream keeps one message's lines together
                // among writers that lock it too.
                for (String line : String.valueOf(message).split("\n", -1)) {
                    out.println(prefix + mark + line);
                }
            }
        }
        return this;
    }

    public AdaptiveOut fine(String message) {
        return log(Level.Fine, message);
    }

    public AdaptiveOut info(String message) {
        return log(Level.Info, message);
    }

    public AdaptiveOut warn(String message) {
        return log(Level.Warn, message);
    }

    public AdaptiveOut error(String message) {
        return log(Level.Error, message);
    }

    /**
     * Logs the error's message; the stack trace is logged at Fine level.
     */
    public AdaptiveOut logError(Throwable t) {
        error(String.valueOf(t.getMessage() != null ? t.getMessage() : t));
        // The trace is only built at Fine level, the only level where fine() prints it.
        if (level == Level.Fine) {
            ByteArrayOutputStream trace = new ByteArrayOutputStream();
            t.printStackTrace(new PrintStream(trace, true, StandardCharsets.UTF_8));
            fine(trace.toString(StandardCharsets.UTF_8));
        }
        return this;
    }

    public AdaptiveOut boldLog(Level lvl, String message) {
        // The bar is as long as the message, capped at 80 stars, so a 5-character message gets
        // "*****" above and below.
        String bar = "*".repeat(Math.min(80, message.length()));
        return log(lvl, bar + "\n" + message + "\n" + bar);
    }

    /**
     * A stream whose lines are logged at the given level.
     */
    public OutputStream asStream(Level lvl) {
        return new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                // Bytes are buffered and decoded together at the newline, so multi-byte UTF-8
                // characters survive. A carriage return before the newline stays in the line.
                if (b == '\n') {
                    flush();
                } else {
                    line.write(b);
                }
            }

            @Override
            public void flush() {
                // Empty lines, such as the second of two newlines in a row, are not logged.
                if (line.size() > 0) {
                    log(lvl, line.toString(StandardCharsets.UTF_8));
                    line.reset();
                }
            }

            @Override
            public void close() {
                flush();
            }
        };
    }

    public void pushStage(String stage) {
        stages.addLast(stage);
    }

    public void popStage() {
        // pollLast leaves an empty stack as it is instead of throwing.
        stages.pollLast();
    }

    /**
     * Replaces the current stage, or starts one when there is none.
     */
    public void swapStage(String stage) {
        popStage();
        pushStage(stage);
    }
}
