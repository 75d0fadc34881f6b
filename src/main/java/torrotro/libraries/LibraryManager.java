/*
 * Keeps one registry, built when the class loads, of the libraries a model can use, looked up by
 * name. The private constructor registers them in a fixed order: runtimeValues, then
 * textAssertion, then the Selenium library. Because the map keeps insertion order, getLibraries
 * lists them in that same order. The nested CodeLibrary covers a library made of a single
 * JavaScript resource, with an optional actuator supplier that is called afresh each time an
 * actuator is asked for.
 */
package torrotro.libraries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesActuator;
import torrotro.libraries.selenium.SeleniumLibrary;

/**
 * The libraries that a model can use, by name.
 */
public class LibraryManager {
    /**
     * Created during class initialization, so the constructor's registrations run exactly once.
     */
    private static final LibraryManager INSTANCE = new LibraryManager();

    /**
     * Keyed by library name; registering a name twice replaces the earlier library but keeps its
     * original position.
     */
    private final Map<String, TorrotroLibrary> libraries = new LinkedHashMap<>();

    private LibraryManager() {
        register(new CodeLibrary("runtimeValues", "setRuntimeValue(", "libs/runtimeValues.js",
                RuntimeValuesActuator::new));
        // No actuator supplier, so getActuator returns empty for this library.
        register(new CodeLibrary("textAssertion", "TextAssertion.", "libs/textAssertion.js", null));
        register(new SeleniumLibrary());
    }

    public static LibraryManager instance() {
        return INSTANCE;
    }

    private void register(TorrotroLibrary library) {
        libraries.put(library.getName(), library);
    }

    /**
     * Returns null for a name that was never registered.
     */
    public TorrotroLibrary get(String name) {
        return libraries.get(name);
    }

    public List<TorrotroLibrary> getLibraries() {
        // A fresh list each call, so a caller that changes it leaves the registry untouched.
        return new ArrayList<>(libraries.values());
    }

    /**
     * A library made of one code resource and, optionally, an actuator.
     */
    private static class CodeLibrary implements TorrotroLibrary {
        private final String name;
        private final String associatePhrase;
        private final String codeResource;
        /**
         * Null when the library has no actuator.
         */
        private final Supplier<Actuator> actuator;

        CodeLibrary(String name, String associatePhrase, String codeResource, Supplier<Actuator> actuator) {
            this.name = name;
            this.associatePhrase = associatePhrase;
            this.codeResource = codeResource;
            this.actuator = actuator;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAssociatePhrase() {
            return associatePhrase;
        }

        @Override
        public List<String> getCodeResources() {
            // List.of rejects null, so a CodeLibrary must be given a code resource.
            return List.of(codeResource);
        }

        @Override
        public void preProcess(TorrotroBProgram aBProg) {
        }

        @Override
        public Optional<Actuator> getActuator(RunOptions runOptions) {
            // The supplier runs on every call, so runtimeValues gets a new RuntimeValuesActuator
            // each time, while a null supplier gives empty; runOptions is not consulted.
            return Optional.ofNullable(actuator).map(Supplier::get);
        }
    }
}
