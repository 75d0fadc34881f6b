/*
 * Checks two things: that JsonTraceCodec writes traces to JSON and reads them back as equal traces
 * with their event data restored as JavaScript values, and that EquialiableJsonObject compares
 * JSON objects by content. The codec needs a Rhino scope, so the first test enters a BPjs Rhino
 * context and passes the scope it builds to both encode and decode.
 */
package torrotro.runsourceio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

import torrotro.bprogram.Trace;
import torrotro.util.EquialiableJsonObject;

class JsonTraceCodecTest {

    @Test
    void plainEventsRoundTripWithTheirJavaScriptData() throws Exception {
        // try-with-resources exits the Rhino context even when an assertion fails.
        try (Context cx = BPjs.enterRhinoContext()) {
            Scriptable scope = cx.initStandardObjects();
            // The object holds a string, a number, an array and a boolean, so the round trip must
            // keep each kind of value.
            Object data = cx.evaluateString(scope, "({item: 'pen', count: 2, tags: ['a', 'b'], gift: false})", "data", 1, null);
            Trace trace = new Trace(List.of(new BEvent("Login"), new BEvent("AddItem", data), new BEvent("Say", "hello")));

            StringWriter text = new StringWriter();
            JsonTraceCodec.getJsonTraceCodec(scope).encode(new BufferedWriter(text), List.of(trace));
            Trace back = JsonTraceCodec.getJsonTraceCodec(scope).decode(new BufferedReader(new StringReader(text.toString()))).get(0);

            // Events with object data, string data and no data must all compare equal after
            // decoding, and the object data comes back as a NativeObject.
            assertEquals(trace, back);
            NativeObject backData = (NativeObject) back.getBEventList().get(1).getData();
            assertEquals("pen", backData.get("item"));
            assertEquals("hello", back.getBEventList().get(2).getData());
        }
    }

    @Test
    void samplesAreEqualByContentNotByKeyOrder() {
        EquialiableJsonObject one = new EquialiableJsonObject(new JSONObject("{\"name\":\"A\",\"data\":{\"x\":1,\"y\":[1,2]}}"));
        // two has the same keys and values in a different order. other differs only in array
        // order, and that difference counts.
        EquialiableJsonObject two = new EquialiableJsonObject(new JSONObject("{\"data\":{\"y\":[1,2],\"x\":1},\"name\":\"A\"}"));
        EquialiableJsonObject other = new EquialiableJsonObject(new JSONObject("{\"data\":{\"y\":[2,1],\"x\":1},\"name\":\"A\"}"));
        assertEquals(one, two);
        assertEquals(one.hashCode(), two.hashCode());
        assertNotEquals(one, other);
        // Equal hash codes let a wrapped object be found inside a List that sits in a hash-based
        // Set.
        assertTrue(java.util.Set.of(List.of(one)).contains(List.of(two)));
        // toMap turns the nested object into plain Java maps and lists.
        assertEquals(Map.of("x", 1, "y", List.of(1, 2)), one.getJSONObject("data").toMap());
    }
}
