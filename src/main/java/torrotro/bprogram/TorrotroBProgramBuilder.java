/*
 * Assembles a TorrotroBProgram's named sources in a fixed order: code resources of the libraries
 * whose phrase appears in the spec, then added resources, then the project's spec files, then
 * added code strings. The spec folder is walked again on each hasSpec, getLibrariesInUse and build
 * call, so files are read fresh every time. Setters and add calls affect only later builds.
 */
package torrotro.bprogram;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.libraries.LibraryManager;
import torrotro.libraries.TorrotroLibrary;
import torrotro.util.ResourceUtils;

/**
 * Builds a program from the code resources of the libraries the model uses, the added resources,
 * the project's spec files and the added code strings, in that order.
 */
public class TorrotroBProgramBuilder {
    public static final String SPEC_FOLDER = "spec";

    private RunModeOption runMode = RunModeOption.Run;
    private String bProgramName;
    private Path projectDirectory;
    private final List<String> resources = new ArrayList<>();
    private final List<String> strings = new ArrayList<>();

    public TorrotroBProgramBuilder(RunOptions options) {
        projectDirectory = options.getProjectPath();
        // Normalizing after making the path absolute turns "." into the working folder, so the
        // program is named after that folder, not ".".
        bProgramName = projectDirectory.toAbsolutePath().normalize().getFileName().toString();
    }

    public void setRunMode(RunModeOption runMode) {
        this.runMode = runMode;
    }

    public void setBProgramName(String bProgramName) {
        this.bProgramName = bProgramName;
    }

    public void setProjectDirectory(Path projectDirectory) {
        this.projectDirectory = projectDirectory;
    }

    public void addResource(String resource) {
        resources.add(resource);
    }

    public void addString(String code) {
        strings.add(code);
    }

    public static boolean hasSpec(Path projectDirectory) {
        return !getSpecFiles(projectDirectory).isEmpty();
    }

    private static List<Path> getSpecFiles(Path projectDirectory) {
        Path specFolder = projectDirectory.resolve(SPEC_FOLDER);
        if (!Files.isDirectory(specFolder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(specFolder)) {
            // Sorting the absolute paths fixes the evaluation order of spec files regardless of
            // walk order. A folder whose name ends in .js is skipped by the regular-file test.
            return files.filter(f -> f.toString().endsWith(".js") && Files.isRegularFile(f))
                    .map(f -> f.toAbsolutePath().normalize()).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            // getSpecFiles also serves the static hasSpec, which declares no exception, so walk
            // errors are rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    private List<Map.Entry<String, String>> readSpec() throws IOException {
        List<Map.Entry<String, String>> spec = new ArrayList<>();
        for (Path file : getSpecFiles(projectDirectory)) {
            spec.add(new AbstractMap.SimpleEntry<>(file.toString(), Files.readString(file)));
        }
        return spec;
    }

    /**
     * The libraries whose associate phrase occurs in the spec code.
     */
    public List<TorrotroLibrary> getLibrariesInUse() {
        String code;
        try {
            code = readSpec().stream().map(Map.Entry::getValue).collect(Collectors.joining("\n"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return LibraryManager.instance().getLibraries().stream()
                .filter(library -> code.contains(library.getAssociatePhrase()))
                .collect(Collectors.toList());
    }

    /**
     * A new program on each call.
     */
    public TorrotroBProgram build() throws IOException {
        List<TorrotroLibrary> libraries = getLibrariesInUse();
        // The linked set drops a resource named twice and keeps it at its first position, so a
        // resource shared by two libraries is evaluated once.
        Set<String> resourceNames = new LinkedHashSet<>();
        libraries.forEach(library -> resourceNames.addAll(library.getCodeResources()));
        resourceNames.addAll(resources);

        List<Map.Entry<String, String>> sources = new ArrayList<>();
        resourceNames.forEach(r -> sources.add(new AbstractMap.SimpleEntry<>(r, ResourceUtils.readString(r))));
        sources.addAll(readSpec());
        for (int i = 0; i < strings.size(); i++) {
            // Strings are named added-code-1, added-code-2 and so on, in the order they were
            // added.
            sources.add(new AbstractMap.SimpleEntry<>("added-code-" + (i + 1), strings.get(i)));
        }
        TorrotroBProgram bprog = new TorrotroBProgram(bProgramName, sources);
        // RUN_MODE holds the command word, such as gen-js, for the model's code to read.
        bprog.putInGlobalScope("RUN_MODE", runMode.getCommand());
        libraries.forEach(library -> library.preProcess(bprog));
        return bprog;
    }
}
