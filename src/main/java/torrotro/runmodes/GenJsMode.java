/*
 * Writes the program's combined JavaScript source into one file, under a comment header with the
 * project path and the time it was generated. The program is supplied through the constructor, and
 * go resolves the destination, prepares its directory and streams the source through a UTF-8
 * writer.
 */
package torrotro.runmodes;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;

/**
 * Generates a js file from project resources.
 */
public class GenJsMode implements RunMode {
    private static final String DEFAULT_OUTPUT_NAME = "generated-source.js";
    /**
     * The program is built by the caller. This mode only asks it to print its source.
     */
    private final TorrotroBProgram bprog;

    public GenJsMode(TorrotroBProgram bprog) {
        this.bprog = bprog;
    }

    @Override
    public void go(RunOptions options) throws TorrotroException {
        Path defaultOutputPath = options.getLocation(RunOptions.ProjectLocation.TestScript).resolve(DEFAULT_OUTPUT_NAME);
        Path outFile = options.getDestinationFilePath(defaultOutputPath);
        // The output directory is prepared before the file is opened, so a destination in a new
        // folder can be created.
        RunMode.handleOutputDirectory(defaultOutputPath, outFile);
        Main.log.swapStage("GenJS");
        Main.log.info("Writing combined source to " + outFile.toAbsolutePath().normalize());
        // try-with-resources closes the writer on success and on failure, flushing the buffered
        // output.
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(outFile, StandardCharsets.UTF_8))) {
            out.println("/*");
            out.println("Generated sources from " + options.getProjectPath().toAbsolutePath().normalize());
            out.println(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()));
            out.println("*/");
            // The source is printed after the header, so the file always begins with the generated
            // comment block.
            bprog.printSource(out);
            Main.log.info("Done");
        } catch (IOException ex) {
            // IO failures surface as a TorrotroException carrying only the original message text.
            throw new TorrotroException("Error creating program source: " + ex.getMessage());
        }
    }


}
