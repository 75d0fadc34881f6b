package torrotro.libraries.selenium;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;
import torrotro.libraries.LibraryManager;
import torrotro.libraries.TorrotroLibrary;
import torrotro.util.CollectionHelper;

public class SeleniumLibrary implements TorrotroLibrary {

    public SeleniumLibrary() {}

    /**
     * Return unique name for this library.
     *
     * @return the library name
     */
    @Override
    public String getName() {
        return "Selenium";
    }

    /**
     * Return a phrase that must appear in code when this library is used in TEST. Used to automatically load this library.
     *
     * @return the associated phrase
     */
    @Override
    public String getAssociatePhrase() {
        // If this text appears in test code, the library is loaded automatically.
        return "new SeleniumSession(";
    }

    @Override
    public List<String> getCodeResources() {
        // The Selenium script is shipped together with the textAssertion library's resources, so
        // that library must be registered.
        TorrotroLibrary textAssertions = LibraryManager.instance().get("textAssertion");
        return CollectionHelper.concat(textAssertions.getCodeResources(), "libs/selenium.js");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        // A new actuator is built on each call, reading ACTION_DELAY from the given options.
        return Optional.of(new SeleniumActuator(runOptions));
    }
}
