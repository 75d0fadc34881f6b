package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListenerAdapter;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.ArrayList;
import java.util.List;

import torrotro.bprogram.Actuator;
import torrotro.configs.RunOptions;

/**
 * Hands each selected event to the actuators of the libraries in use. In failed-test mode the
 * test has failed, and the system is no longer acted on.
 */
public abstract class ActuationHandler extends BProgramRunnerListenerAdapter {
    protected final List<Actuator> actuators = new ArrayList<>();
    protected boolean failedTestMode = false;

    /**
     * Prepares for a test.
     */
    public void setup(RunOptions options) {
        failedTestMode = false;
    }

    public void clean() {
        actuators.forEach(Actuator::clean);
    }

    public void addActuator(Actuator actuator) {
        actuators.add(actuator);
    }

    public void setFailedTestMode(boolean failedTestMode) {
        this.failedTestMode = failedTestMode;
    }

    @Override
    public abstract void eventSelected(BProgram bp, BEvent event);
}
