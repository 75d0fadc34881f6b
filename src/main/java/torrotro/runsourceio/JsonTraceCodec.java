/*
 * Reads and writes suites of traces as a JSON array of arrays, where each inner array holds one
 * trace's events as JSON objects. Decoding loads the whole input into memory and turns each event
 * object into a BEvent through JsonTraceCodecUtils.jsonToEvent, using the stored scope. It then
 * wraps each event list in a Trace. Encoding streams through Gson's JsonWriter and converts each
 * event with eventToJson while a Rhino context is entered. The Path overloads open the file,
 * delegate to the reader or writer overloads, and convert or log I/O failures. getJsonEvents and
 * writeJsonEvents handle the same layout as raw JSON objects instead of BEvents.
 */
package torrotro.runsourceio;

import com.google.gson.stream.JsonWriter;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.Trace;
import torrotro.util.EquialiableJsonObject;

/**
 * Instances differ only in the scope they pass to every event conversion.
 */
public class JsonTraceCodec {

  
  /**
   * if scope is null use the current Context
   */
  Scriptable scope;

  /**
   * Private, so instances come only from the getJsonTraceCodec factories.
   */
  private JsonTraceCodec(Scriptable scope) {
    this.scope = scope;
  }

  /**
   * @param scope If null use default scope instead
   */
  public static JsonTraceCodec getJsonTraceCodec(Scriptable scope) {
    return new JsonTraceCodec(scope);
  }

  /**
   * @return a codec that uses the default scope
   */
  public static JsonTraceCodec getJsonTraceCodec() {
    return new JsonTraceCodec(null);
  }

  /**
   * The outer value must be an array of arrays of objects, otherwise org.json throws an unchecked
   * JSONException; for example "[[{..},{..}],[]]" yields two traces, the second empty.
   */
  public List<Trace> decode(BufferedReader reader) throws IOException, ClassNotFoundException {
    JSONArray jsonSuite = new JSONArray(IOUtils.toString(reader));
    ArrayList<Trace> suite = new ArrayList<>();
    for (int i = 0; i < jsonSuite.length(); i++) {
      LinkedList<BEvent> test = new LinkedList<>();
      JSONArray jsonTest = jsonSuite.getJSONArray(i);
      for (int j = 0; j < jsonTest.length(); j++) {
        JSONObject jsonEvent = jsonTest.getJSONObject(j);
        // A null scope is passed through unchanged, leaving the choice of scope to the conversion
        // helper.
        test.add(JsonTraceCodecUtils.jsonToEvent(jsonEvent, scope));
      }
      suite.add(new Trace(test));
    }
    return suite;
  }

  /**
   * The two specific catches must stay ahead of the IOException catch, as both are IOException
   * subclasses. Every failure reaches the caller as a TorrotroException.
   */
  public List<Trace> decode(Path path) throws TorrotroException {
    // try-with-resources closes the reader whether decoding returns or throws.
    try (BufferedReader br = Files.newBufferedReader(path)) {
      return decode(br);
    } catch (NoSuchFileException e) {
      throw new TorrotroException("Path does not exist: " + path.toAbsolutePath(), e);
    } catch (AccessDeniedException e) {
      throw new TorrotroException("Access denied for this file: " + path.toAbsolutePath(), e);
    } catch (IOException ex) {
      throw new TorrotroException("Error reading file: " + ex.getMessage(), ex);
    } catch (ClassNotFoundException ex) {
      throw new TorrotroException("Corrupted run source file: " + path.toAbsolutePath());
    }
  }

  /**
   * Failures are logged and rethrown.
   */
  public void encode(Path destination, Iterable<Trace> ensemble) throws IOException {
    // Opening the file with default options creates it or truncates an existing one before
    // anything is written.
    try (BufferedWriter bw = Files.newBufferedWriter(destination)) {
      encode(bw, ensemble);
    } catch (IOException ex) {
      Logger.getLogger("JsonEncoder").log(Level.SEVERE, ex.getMessage(), ex);
      throw ex;
    }
  }

  public void encode(BufferedWriter bw, Iterable<Trace> ensemble) throws IOException {
    // Closing the JsonWriter also closes the underlying writer, so the outer array is closed
    // before the stream is released.
    try (JsonWriter jsonWriter = new JsonWriter(bw)) {
      jsonWriter.beginArray();
      // A trace that fails to write is logged, and its IOException ends the encoding.
      for (Trace trace : ensemble) {
        encodeTrace(jsonWriter, trace);
      }
      jsonWriter.endArray();
    }
  }

  public void encodeTrace(JsonWriter jsonWriter, Trace trace) throws IOException {
    List<BEvent> traceEventsList = trace.getBEventList();
    // The Rhino context stays entered for the whole trace and is exited by try-with-resources,
    // even when a write fails.
    try (Context context = BPjs.enterRhinoContext()) {
      jsonWriter.beginArray();
      for (BEvent bEvent : traceEventsList) {
        // jsonValue inserts the string unparsed, so eventToJson's output must already be valid
        // JSON.
        jsonWriter.jsonValue(JsonTraceCodecUtils.eventToJson(bEvent, scope).toString());
      }
      jsonWriter.endArray();
    } catch (IOException e) {
      // The log message lists every event of the failed trace, to identify which trace broke the
      // output.
      Main.log.error("Failed to write Array to json: "
          + traceEventsList.stream().map(Object::toString).collect(Collectors.joining(", "))).logError(e);
      throw e;
    }
  }



  /**
   * A read failure is logged and returns an empty set, the same result as reading a file that
   * contains [].
   */
  public static Set<List<EquialiableJsonObject>> getJsonEvents(Path path) {
    try (BufferedReader br = Files.newBufferedReader(path)) {
      return getJsonEvents(br);
    } catch (IOException ex) {
      Logger.getLogger("JsonEncoder").log(Level.SEVERE, ex.getMessage(), ex);
    }
    return new HashSet<>();
  }

  public static Set<List<EquialiableJsonObject>> getJsonEvents(BufferedReader reader) throws IOException {
    JSONArray jsonSuite = new JSONArray(IOUtils.toString(reader));
    // A set is used, so traces whose events compare equal in the same order are stored once;
    // [[a],[a]] gives one entry.
    Set<List<EquialiableJsonObject>> suite = new HashSet<>();
    for (int i = 0; i < jsonSuite.length(); i++) {
      LinkedList<EquialiableJsonObject> test = new LinkedList<>();
      JSONArray jsonTest = jsonSuite.getJSONArray(i);
      for (int j = 0; j < jsonTest.length(); j++) {
        JSONObject jsonEvent = jsonTest.getJSONObject(j);
        test.add(new EquialiableJsonObject(jsonEvent));
      }
      suite.add(test);
    }
    return suite;
  }

  public void writeJsonEvents(Path destination, Iterable<List<? extends JSONObject>> ensemble) throws IOException {
    try (BufferedWriter bw = Files.newBufferedWriter(destination)) {
      writeJsonEvents(bw, ensemble);
    } catch (IOException ex) {
      Logger.getLogger("JsonEncoder").log(Level.SEVERE, ex.getMessage(), ex);
      throw ex;
    }
  }

  public void writeJsonEvents(BufferedWriter bw, Iterable<List<? extends JSONObject>> ensemble) throws IOException {
    try (JsonWriter jsonWriter = new JsonWriter(bw)) {
      jsonWriter.beginArray();
      for (List<? extends JSONObject> trace : ensemble) {
        try {
          jsonWriter.beginArray();
          try (Context context = BPjs.enterRhinoContext()) {
            for (JSONObject bEvent : trace) {
              // Each object's own toString output is written verbatim as one element of the inner
              // array.
              jsonWriter.jsonValue(bEvent.toString());
            }
          }
          jsonWriter.endArray();
        } catch (IOException e) {
          Main.log.error("Failed to write Array to json: "
              + trace.stream().map(Object::toString).collect(Collectors.joining(", "))).logError(e);
          throw e;
        }
      }
      jsonWriter.endArray();
    }
  }
}
