package torrotro.libraries;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;

/**
 * A library that a model uses by writing its associate phrase: its code resources are loaded
 * before the model, and its actuator acts on the events during run.
 */
public interface TorrotroLibrary {

    String getName();

    String getAssociatePhrase();

    /**
     * Class-path resources of JavaScript code, loaded in order.
     */
    List<String> getCodeResources();

    void preProcess(TorrotroBProgram aBProg);

    Optional<Actuator> getActuator(RunOptions runOptions);
}
