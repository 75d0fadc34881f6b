package torrotro.libraries.runtimevalues;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Map;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationSummary;

/**
 * Applies the events that set a runtime value ({@code setRuntimeValue(name, value)} in the model)
 * to the current manager; all other events are ignored.
 */
public class RuntimeValuesActuator implements Actuator {
    public static final String EVENT_NAME = "SetRuntimeValue";

    @Override
    public Optional<ActuationSummary> actuate(BProgram bp, BEvent event) {
        if (!EVENT_NAME.equals(event.getName()) || !(event.getData() instanceof Map)) {
            return Optional.empty();
        }
        Map<?, ?> data = (Map<?, ?>) event.getData();
        RuntimeValuesManager.getCurrent().setRuntimeValue(String.valueOf(data.get("name")), data.get("value"));
        return Optional.of(ActuationSummary.ok());
    }

    @Override
    public void clean() {
    }
}
