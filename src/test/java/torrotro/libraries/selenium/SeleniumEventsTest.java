package torrotro.libraries.selenium;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Scriptable;
import org.openqa.selenium.By;

import torrotro.assertions.TextAssertion;
import torrotro.assertions.TextAssertion.Modifier;
import torrotro.libraries.selenium.events.AssertText;
import torrotro.libraries.selenium.events.FileUpload;
import torrotro.libraries.selenium.events.HandleAlert;
import torrotro.libraries.selenium.events.RunCode;
import torrotro.libraries.selenium.events.Scroll;
import torrotro.libraries.selenium.events.SeleniumEvent;
import torrotro.runsourceio.JsonTraceCodecUtils;
import torrotro.util.JsUtils;

class SeleniumEventsTest {
    @TempDir
    Path temp;

    @Test
    void selectorsStartingWithSlashOrParenthesisAreXPath() {
        assertEquals(By.xpath("//h1"), SeleniumEvent.getBy("//h1"));
        assertEquals(By.xpath("(//a)[2]"), SeleniumEvent.getBy("(//a)[2]"));
        assertEquals(By.cssSelector("#out > p"), SeleniumEvent.getBy("#out > p"));
    }

    @Test
    void textAssertionModifiers() {
        assertTrue(new TextAssertion("Hello", Set.of()).check("Hello"));
        assertFalse(new TextAssertion("Hello", Set.of()).check("hello "));
        assertTrue(new TextAssertion("HELLO", EnumSet.of(Modifier.IGNORE_CASE, Modifier.TRIM)).check(" hello "));
        assertTrue(new TextAssertion("ell", EnumSet.of(Modifier.CONTAINS)).check("Hello"));
        assertFalse(new TextAssertion("ELL", EnumSet.of(Modifier.CONTAINS)).check("Hello"));
        assertFalse(new TextAssertion("x", Set.of()).check(null));
    }

    @Test
    void javaEventsRoundTripThroughJson() throws Exception {
        List<BEvent> events = List.of(
                new AssertText("s", List.of("#a", "//b"), "Hi @{user}", Modifier.TRIM, Modifier.CONTAINS),
                new Scroll("s", Scroll.Type.FROM_ORIGIN, List.of("viewport"), 1, 2, 3, 4),
                new FileUpload("s", List.of("#file"), "a.txt", "b.txt"),
                new HandleAlert("s", HandleAlert.AlertAction.ACCEPT, 500, "text"));
        for (BEvent event : events) {
            BEvent back = JsonTraceCodecUtils.jsonToEvent(JsonTraceCodecUtils.eventToJson(event, null), null);
            assertEquals(event, back);
            assertEquals(event.getClass(), back.getClass());
        }
        AssertText check = (AssertText) JsonTraceCodecUtils.jsonToEvent(JsonTraceCodecUtils.eventToJson(events.get(0), null), null);
        assertEquals(EnumSet.of(Modifier.TRIM, Modifier.CONTAINS), check.getModifiers());
        Scroll scroll = (Scroll) JsonTraceCodecUtils.jsonToEvent(JsonTraceCodecUtils.eventToJson(events.get(1), null), null);
        assertEquals(Scroll.Type.FROM_ORIGIN, scroll.getType());
        assertEquals(4, scroll.getOffsetY());
        FileUpload upload = (FileUpload) JsonTraceCodecUtils.jsonToEvent(JsonTraceCodecUtils.eventToJson(events.get(2), null), null);
        assertArrayEquals(new String[]{"a.txt", "b.txt"}, upload.getFiles());
    }

    @Test
    void stringsAndCommentsAreBlankedKeepingTheLength() {
        String code = "a(\"}\") /* { */ + '(' // )\nb`[`;";
        String blanked = new String(JsUtils.blankNonCode(code.toCharArray()));
        assertEquals(code.length(), blanked.length());
        assertEquals("a(\" \")         + ' '     \nb` `;", blanked);
    }

    @Test
    void aFunctionBodyIsReadFromItsFileAndItsOpenBracketsClosed() throws Exception {
        Path file = temp.resolve("model.js");
        Files.writeString(file, String.join("\n",
                "var check = function () {",
                "    var text = \"}{ (\"; // a } here",
                "    switch (data.x) {",
                "        case 1: pvg.log(text);",
                "    }",
                "};",
                ""));
        try (Context cx = BPjs.enterRhinoContext()) {
            Scriptable scope = cx.initStandardObjects();
            cx.evaluateString(scope, Files.readString(file), file.toString(), 1, null);
            RunCode runCode = new RunCode("s", (NativeFunction) scope.get("check", scope), "{\"x\": 1}");
            String code = runCode.getCode();
            assertTrue(code.contains("var text = \"}{ (\"; // a } here\n    switch (data.x) {\n        case 1: pvg.log(text);}\n"), code);
            assertTrue(code.contains("})({\"x\": 1}, __pvg);"), code);
            cx.compileString("function wrapper() {\n" + code + "\n}", "composed", 1, null);
        }
    }
}
