package torrotro.configs;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import torrotro.TorrotroException;

/**
 * The options of one run: the command line beats the project's config.properties, which beats the
 * key's default.
 */
public class RunOptions {

    public static final String CONFIG_FILE_NAME = "config.properties";

    /**
     * Where the products of the modes are written, relative to the project.
     */
    public enum ProjectLocation {
        RunSource("products/run-source"),
        TestBook("products/test-books"),
        TestScript("products/scripts"),
        Reports("products/reports");

        private final String relativePath;

        ProjectLocation(String relativePath) {
            this.relativePath = relativePath;
        }
    }

    private final Path projectPath;
    private final Map<Config.Keys, Object> values = new EnumMap<>(Config.Keys.class);
    private final Path destination;

    /**
     * @param commandLine values given on the command line
     * @param destination the --output path, or null
     * @throws TorrotroException when config.properties cannot be read or holds a bad value
     */
    public RunOptions(Path projectPath, Map<Config.Keys, Object> commandLine, Path destination)
            throws TorrotroException {
        this.projectPath = projectPath;
        this.destination = destination;
        Path configFile = projectPath.resolve(CONFIG_FILE_NAME);
        if (Files.exists(configFile)) {
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(configFile)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new TorrotroException("Cannot read " + configFile + ": " + e.getMessage(), e);
            }
            for (String label : properties.stringPropertyNames()) {
                Config.Keys key = Config.Keys.fromLabel(label);
                if (key == null) {
                    throw new TorrotroException("Unknown option in " + configFile + ": " + label);
                }
                try {
                    values.put(key, key.parse(properties.getProperty(label)));
                } catch (IllegalArgumentException e) {
                    throw new TorrotroException("Bad value of " + label + " in " + configFile + ": "
                            + properties.getProperty(label));
                }
            }
        }
        values.putAll(commandLine);
    }

    /**
     * The set value of the key, or its default.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Config.Keys key, Class<T> cls) {
        Object value = values.getOrDefault(key, key.getDefaultValue());
        if (cls.isPrimitive()) {
            return (T) value;
        }
        return cls.cast(value);
    }

    public <T> T get(String label, Class<T> cls) {
        return get(Config.Keys.fromLabel(label), cls);
    }

    /**
     * Present only when the command line or config.properties set the key.
     */
    public <T> Optional<T> getOptional(Config.Keys key, Class<T> cls) {
        return values.containsKey(key) ? Optional.of(get(key, cls)) : Optional.empty();
    }

    public boolean isDefaultValue(Config.Keys key) {
        return !values.containsKey(key);
    }

    public Path getProjectPath() {
        return projectPath;
    }

    public Path getLocation(ProjectLocation location) {
        return projectPath.resolve(location.relativePath);
    }

    /**
     * The --output path when one was given, else the default path.
     */
    public Path getDestinationFilePath(Path defaultPath) {
        return destination != null ? destination : defaultPath;
    }

    /**
     * The key's value resolved under the run-source folder (an absolute path stays as it is); null
     * when the key has no value.
     */
    public Path getRunSourceFilePath(Config.Keys key) {
        String value = get(key, String.class);
        return value == null ? null : getLocation(ProjectLocation.RunSource).resolve(value);
    }

    public Path adjustPathToProject(Path path) {
        return projectPath.resolve(path);
    }

    /**
     * The comma-separated formats of the key; empty when it has no value.
     */
    public List<String> getOutputFormats(Config.Keys key) {
        String value = get(key, String.class);
        if (value == null) {
            return Collections.emptyList();
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }
}
