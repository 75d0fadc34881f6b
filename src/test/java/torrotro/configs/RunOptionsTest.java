package torrotro.configs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torrotro.TorrotroException;

class RunOptionsTest {
    @TempDir
    Path project;

    @Test
    void commandLineBeatsTheFileWhichBeatsTheDefault() throws Exception {
        Files.writeString(project.resolve("config.properties"), "size=7\nsuite-size=3\noverwrite=true\n");
        RunOptions opt = new RunOptions(project, Map.of(Config.Keys.SUITE_SIZE, 5), null);

        assertEquals(7, opt.get(Config.Keys.SAMPLE_SIZE, int.class));
        assertEquals(5, opt.get(Config.Keys.SUITE_SIZE, Integer.class));
        assertTrue(opt.get(Config.Keys.SAMPLE_OVERWRITE, boolean.class));
        assertEquals(0.2, opt.get(Config.Keys.CROSSOVER_PROB, double.class));
        assertEquals(0, opt.get(Config.Keys.MAX_LENGTH.getLabel(), Integer.class));

        assertEquals(Optional.of(7), opt.getOptional(Config.Keys.SAMPLE_SIZE, Integer.class));
        assertEquals(Optional.empty(), opt.getOptional(Config.Keys.ITERATIONS, Integer.class));
        assertEquals(Optional.empty(), opt.getOptional(Config.Keys.RUN_SOURCE, String.class));
        assertFalse(opt.isDefaultValue(Config.Keys.SUITE_SIZE));
        assertTrue(opt.isDefaultValue(Config.Keys.ENSEMBLE_SOURCE));
        assertEquals("samples.json", opt.get(Config.Keys.ENSEMBLE_SOURCE, String.class));
    }

    @Test
    void badConfigFileValuesAreReported() throws Exception {
        Files.writeString(project.resolve("config.properties"), "size=many\n");
        assertThrows(TorrotroException.class, () -> new RunOptions(project, Map.of(), null));
        Files.writeString(project.resolve("config.properties"), "sizes=3\n");
        assertThrows(TorrotroException.class, () -> new RunOptions(project, Map.of(), null));
    }

    @Test
    void pathsResolveUnderTheProject() throws Exception {
        Path absolute = project.resolve("elsewhere/suite.json").toAbsolutePath();
        RunOptions opt = new RunOptions(project, Map.of(Config.Keys.RUN_SOURCE, absolute.toString(),
                Config.Keys.TEST_BOOK_FORMAT, "html, qc-xls"), null);

        assertEquals(project.resolve("products/run-source/samples.json"),
                opt.getRunSourceFilePath(Config.Keys.ENSEMBLE_SOURCE));
        assertEquals(absolute, opt.getRunSourceFilePath(Config.Keys.RUN_SOURCE));
        assertNull(opt.getRunSourceFilePath(Config.Keys.SETUP));
        assertEquals(project.resolve("data/a.txt"), opt.adjustPathToProject(Path.of("data/a.txt")));
        assertEquals(project.resolve("products/test-books"), opt.getLocation(RunOptions.ProjectLocation.TestBook));
        assertEquals(List.of("html", "qc-xls"), opt.getOutputFormats(Config.Keys.TEST_BOOK_FORMAT));
        assertEquals(List.of(), opt.getOutputFormats(Config.Keys.AFTER_FAILURE));

        Path defaultPath = project.resolve("products/x.json");
        assertEquals(defaultPath, opt.getDestinationFilePath(defaultPath));
        Path output = Path.of("out.json");
        assertEquals(output, new RunOptions(project, Map.of(), output).getDestinationFilePath(defaultPath));
    }
}
