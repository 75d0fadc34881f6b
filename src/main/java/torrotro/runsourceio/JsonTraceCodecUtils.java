/*
 * Turns a BPjs event into a JSON object and back, so that traces can be stored as text and
 * replayed. A plain event keeps its name and data. The data is written with JavaScript's
 * JSON.stringify and read back as a JavaScript literal in the program's scope. A subclass of
 * BEvent keeps its class name and its fields through Jackson. Each use of Rhino enters its own
 * context and leaves it when done.
 */
package torrotro.runsourceio;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeSet;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Converts events to JSON and back. A plain event keeps its name and its JavaScript data; a Java
 * event class keeps its class name and its fields.
 */
public class JsonTraceCodecUtils {
    public static final String NAME = "name";
    public static final String DATA = "data";
    public static final String CLASS = "class";
    public static final String FIELDS = "fields";

    /**
     * Jackson sees fields of any visibility and ignores getters and setters. It detects creators
     * of any visibility and skips unknown JSON properties when reading.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setVisibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * @param scope the program's scope; when null a plain standard scope is used.
     */
    public static JSONObject eventToJson(BEvent event, Scriptable scope) {
        JSONObject json = new JSONObject();
        json.put(NAME, event.getName());
        // Only an exact BEvent counts as plain. Any subclass goes through Jackson, and no data key
        // is written for it.
        if (event.getClass() != BEvent.class) {
            try {
                json.put(CLASS, event.getClass().getName());
                json.put(FIELDS, new JSONObject(MAPPER.writeValueAsString(event)));
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot write event " + event, e);
            }
        } else if (event.getData() != null) {
            // Wrapping the text as {"v":...} lets org.json parse numbers, strings and arrays as
            // well as objects. For data 5, the text {"v":5} yields 5 under data.
            json.put(DATA, new JSONObject("{\"v\":" + toJson(event.getData(), scope) + "}").get("v"));
        }
        return json;
    }

    public static BEvent jsonToEvent(JSONObject json, Scriptable scope) throws IOException, ClassNotFoundException {
        if (json.has(CLASS)) {
            // The class must be on the classpath, or Class.forName throws ClassNotFoundException
            // to the caller.
            Class<?> eventClass = Class.forName(json.getString(CLASS));
            return (BEvent) MAPPER.readValue(json.getJSONObject(FIELDS).toString(), eventClass);
        }
        if (!json.has(DATA)) {
            return new BEvent(json.getString(NAME));
        }
        String dataText = JSONObject.valueToString(json.get(DATA));
        // Read as a JavaScript literal, so that its values have the types the model's literals have.
        try (Context cx = BPjs.enterRhinoContext()) {
            Scriptable parseScope = scope != null ? scope : cx.initStandardObjects();
            // The parentheses make an object literal an expression; without them, {"a":1} would be
            // read as a block.
            return new BEvent(json.getString(NAME), cx.evaluateString(parseScope, "(" + dataText + ")", "event data", 1, null));
        } catch (RhinoException e) {
            throw new IOException("Bad event data: " + dataText, e);
        }
    }

    /**
     * JSON.stringify of a JavaScript value.
     */
    public static String getJsonUsingJavascript(Object value) {
        return toJson(value, null);
    }

    private static String toJson(Object value, Scriptable scope) {
        try (Context cx = BPjs.enterRhinoContext()) {
            Scriptable jsonScope = scope != null ? scope : cx.initStandardObjects();
            Object json = NativeJSON.stringify(cx, jsonScope, value, null, null);
            // A non-string result of stringify, such as for undefined, becomes the text null.
            return json instanceof String ? (String) json : "null";
        }
    }

    public static NativeArray nativeSetToArray(NativeSet set) {
        try (Context cx = BPjs.enterRhinoContext()) {
            // Array is looked up in the set's own top-level scope, and Array.from yields the set's
            // values in insertion order.
            Scriptable array = (Scriptable) ScriptableObject.getProperty(ScriptableObject.getTopLevelScope(set), "Array");
            return (NativeArray) ScriptableObject.callMethod(cx, array, "from", new Object[]{set});
        }
    }
}
