package torrotro.libraries.runtimevalues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.StringBProgram;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;

class RuntimeValuesManagerTest {

    @Test
    void templatesAreFilledWithRuntimeValues() {
        try (Context cx = BPjs.enterRhinoContext()) {
            RuntimeValuesManager rtv = new RuntimeValuesManager(cx, new StringBProgram(""));
            rtv.setRuntimeValue("user", "Bob");
            rtv.setRuntimeValue("count", 3.0);
            assertEquals("Hello Bob, 3 items", rtv.evaluateRtvToString("Hello @{user}, @{count} items"));
            assertEquals("no references", rtv.evaluateRtvToString("no references"));
            assertNull(rtv.evaluateRtvToString(null));
            assertThrows(IllegalArgumentException.class, () -> rtv.evaluateRtvToString("Hi @{nobody}"));
            rtv.setSoftMode(true);
            assertEquals("Hi @{nobody} and Bob", rtv.evaluateRtvToString("Hi @{nobody} and @{user}"));
        }
    }

    @Test
    void eventsWithReferencesAreResolvedOthersComeBackAsTheyAre() {
        StringBProgram bprog = new StringBProgram("");
        bprog.setup();
        try (Context cx = BPjs.enterRhinoContext()) {
            RuntimeValuesManager rtv = new RuntimeValuesManager(cx, bprog);
            RuntimeValuesManager.setCurrent(rtv);
            new RuntimeValuesActuator().actuate(bprog, new BEvent("SetRuntimeValue", Map.of("name", "user", "value", "Bob")));
            Object data = cx.evaluateString(bprog.getGlobalScope(), "({to: 'Hi @{user}', count: 2})", "data", 1, null);

            BEvent resolved = RuntimeValuesManager.getCurrent().evaluate(new BEvent("Greet", data));
            assertEquals("Hi Bob", ((NativeObject) resolved.getData()).get("to"));
            assertEquals("Hi Bob", rtv.evaluate(new BEvent("Say", "Hi @{user}")).getData());
            BEvent plain = new BEvent("Greet", "Hi");
            assertSame(plain, rtv.evaluate(plain));
            BEvent javaEvent = new BEvent("Java", "Hi @{user}") {
                private static final long serialVersionUID = 1L;
            };
            assertSame(javaEvent, rtv.evaluate(javaEvent));
        }
    }
}
