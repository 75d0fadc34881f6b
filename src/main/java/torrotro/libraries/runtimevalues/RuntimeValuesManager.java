package torrotro.libraries.runtimevalues;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Values learned while a test runs. A text refers to one as {@code @{name}}; in soft mode an
 * unknown reference stays as written, otherwise it is an error.
 */
public class RuntimeValuesManager {
    private static final ThreadLocal<RuntimeValuesManager> CURRENT = new ThreadLocal<>();
    private static final Pattern REFERENCE = Pattern.compile("@\\{([^}]*)\\}");

    private final Context context;
    private final BProgram bprog;
    private final Map<String, Object> values = new HashMap<>();
    private boolean softMode = false;

    public RuntimeValuesManager(Context context, BProgram bprog) {
        this.context = context;
        this.bprog = bprog;
    }

    public static RuntimeValuesManager getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(RuntimeValuesManager manager) {
        CURRENT.set(manager);
    }

    public void setSoftMode(boolean softMode) {
        this.softMode = softMode;
    }

    public void setRuntimeValue(String name, Object value) {
        values.put(name, value);
    }

    /**
     * The template with its references replaced by their values; null for null.
     *
     * @throws IllegalArgumentException for an unknown reference, unless in soft mode.
     */
    public String evaluateRtvToString(String template) {
        if (template == null) {
            return null;
        }
        Matcher matcher = REFERENCE.matcher(template);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            String replacement;
            if (values.containsKey(name)) {
                replacement = Context.toString(values.get(name));
            } else if (softMode) {
                replacement = matcher.group();
            } else {
                throw new IllegalArgumentException("Unknown runtime value: " + matcher.group());
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * The event with the references in its data resolved. Events of Java event classes, and events
     * with nothing to resolve, come back as they are.
     */
    public BEvent evaluate(BEvent event) {
        if (event.getClass() != BEvent.class || !hasReference(event.getData())) {
            return event;
        }
        return new BEvent(event.getName(), resolve(event.getData()));
    }

    private boolean hasReference(Object data) {
        if (data instanceof String) {
            return REFERENCE.matcher((String) data).find();
        }
        if (data instanceof NativeObject) {
            return ((NativeObject) data).values().stream().anyMatch(this::hasReference);
        }
        return false;
    }

    private Object resolve(Object data) {
        if (data instanceof String) {
            return evaluateRtvToString((String) data);
        }
        if (data instanceof NativeObject) {
            Scriptable copy = context.newObject(bprog.getGlobalScope());
            ((NativeObject) data).forEach((key, value) ->
                    ScriptableObject.putProperty(copy, String.valueOf(key), resolve(value)));
            return copy;
        }
        return data;
    }
}
