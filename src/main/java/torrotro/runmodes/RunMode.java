package torrotro.runmodes;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import torrotro.TorrotroException;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;

/**
 * One job of the program, started by its command.
 */
public interface RunMode {

    void go(RunOptions options) throws TorrotroException;

    /**
     * Creates the missing folders of the output file.
     */
    static void handleOutputDirectory(Path defaultPath, Path outFile) {
        Path parent = (outFile != null ? outFile : defaultPath).toAbsolutePath().getParent();
        try {
            Files.createDirectories(parent);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create the folder " + parent, e);
        }
    }

    /**
     * The run-source file that the key names.
     */
    static Path getEnsembleFilePath(RunOptions options, Config.Keys key) throws TorrotroException {
        Path path = options.getRunSourceFilePath(key);
        if (path == null || !Files.exists(path)) {
            throw new TorrotroException("Missing run source file: " + path);
        }
        return path;
    }
}
