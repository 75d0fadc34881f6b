/*
 * Converts traces into an XES event log with the OpenXES factory and serializes it as XES XML.
 * writeEnsemble builds one XTrace per trace and one XEvent per BEvent. Each event is named after
 * its BEvent, and its data map entries are turned into attributes by the recursive
 * dataToXAttribute. The Path overload gets its stream from newOutputStream, which replaces any
 * existing file. All methods share the static factory. createLog builds a fixed sample log that
 * does not depend on any input.
 */
package torrotro.runsourceio;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.deckfour.xes.extension.std.XConceptExtension;
import org.deckfour.xes.extension.std.XOrganizationalExtension;
import org.deckfour.xes.extension.std.XTimeExtension;
import org.deckfour.xes.factory.XFactory;
import org.deckfour.xes.factory.XFactoryRegistry;
import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XAttributeContainer;
import org.deckfour.xes.model.XAttributeDiscrete;
import org.deckfour.xes.model.XAttributeList;
import org.deckfour.xes.model.XAttributeLiteral;
import org.deckfour.xes.model.XAttributeMap;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.deckfour.xes.out.XesXmlSerializer;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeSet;
import org.mozilla.javascript.ScriptableObject;

import torrotro.bprogram.Trace;

public class XesEncoder {
  /**
   * Public and non-final, so reassigning it changes the factory used by every later call.
   */
  public static XFactory factory = XFactoryRegistry.instance().currentDefault();

  public static void writeEnsemble(Path destination, Set<Trace> ensemble) throws IOException {
    try (OutputStream bw = newOutputStream(destination)) {
      writeEnsemble(bw, ensemble);
    } catch (IOException ex) {
      Logger.getLogger("XesEncoder").log(Level.SEVERE, ex.getMessage(), ex);
      throw ex;
    }
  }

  public static void writeEnsemble(OutputStream oStream, Set<Trace> ensemble) throws IOException {
    XLog log = factory.createLog();

    // The time, concept and organizational extensions are declared on the log so that the standard
    // attributes they assign are recognised by XES readers.
    log.getExtensions().add(XTimeExtension.instance());
    log.getExtensions().add(XConceptExtension.instance());
    log.getExtensions().add(XOrganizationalExtension.instance());
    int count = 0;
    // Traces are numbered in the set's iteration order starting at "Trace number 0", so the
    // numbers depend on that order and not on any property of the trace.
    for (Trace run : ensemble) {
      XTrace trace = factory.createTrace();
      XConceptExtension.instance().assignName(trace, "Trace number " + (count++));
      for (BEvent bEvent : run.getBEventList()) {
        XEvent xEvent = factory.createEvent();
        XAttributeMap attributes = xEvent.getAttributes();
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) bEvent.getData();
        // Events without data carry only their name.
        if (data != null) {
          for (Map.Entry<String, Object> entry : data.entrySet()) {
            attributes.put(entry.getKey(), dataToXAttribute(entry.getKey(), entry.getValue()));
          }
        }
        // The name is assigned after the data, so a data key equal to the concept extension's name
        // key is overwritten by the event name.
        XConceptExtension.instance().assignName(xEvent, bEvent.getName());
        trace.add(xEvent);
      }
      log.add(trace);
    }
    new XesXmlSerializer().serialize(log, oStream);
  }
  
  /**
   * Any existing file is deleted and recreated; the caller owns the returned stream and must close
   * it.
   */
  public static BufferedOutputStream newOutputStream(Path path) throws IOException {
    createLog();
    File file = path.toFile();

    if (file.exists()) {
      file.delete();
    }
    file.createNewFile();
    return new BufferedOutputStream(new FileOutputStream(file));
  }

  /**
   * The branch order matters. NativeArray and NativeSet are ScriptableObjects and NativeArray is
   * also a List, so both must be tested before those branches. For example, a JS array [true, "a"]
   * becomes a list with key "0" holding a boolean and key "1" holding a literal.
   */
  private static XAttribute dataToXAttribute(String key, Object data) {
    if (data == null) {
      // A null value becomes the literal string "null", so every key still gets an attribute.
      data = "null";
    }

    if (data instanceof String) {
      return factory.createAttributeLiteral(key, (String) data, null);
    } else if (data instanceof Boolean) {
      return factory.createAttributeBoolean(key, (Boolean) data, null);
    } else if (data instanceof NativeArray) {
      XAttributeList attribute = factory.createAttributeList(key, null);
      int count = 0;
      for (Object element : (NativeArray) data) {
        String elementKey = String.valueOf(count++);
        attribute.getAttributes().put(elementKey, dataToXAttribute(elementKey, element));
      }
      return attribute;
    } else if (data instanceof NativeSet) {
      NativeSet ns = (NativeSet) data;
      NativeArray nativeArray = JsonTraceCodecUtils.nativeSetToArray(ns);
      Object[] nativeSetList = nativeArray.toArray();
      // The set is flattened to a Java array and handled by the Object[] branch, so its elements
      // are keyed by position.
      return dataToXAttribute(key, nativeSetList);
    } else if (data instanceof ScriptableObject) {
      XAttributeList attribute = factory.createAttributeList(key, null);
      ScriptableObject sob = (ScriptableObject) data;
      // Every id the object reports becomes a nested attribute, keyed by the id's string form.
      for (Object id : sob.getIds()) {
        attribute.getAttributes().put(id.toString(), dataToXAttribute(id.toString(), sob.get(id)));
      }
      return attribute;
    } else if (data instanceof Object[]) {
      XAttributeList attribute = factory.createAttributeList(key, null);
      Object[] array = (Object[]) data;
      for (int i = 0; i < array.length; i++) {
        String elementKey = String.valueOf(i);
        attribute.getAttributes().put(elementKey, dataToXAttribute(elementKey, array[i]));
      }
      return attribute;
    } else if (data instanceof Map) {
      Map<?, ?> mp = (Map<?, ?>) data;
      // Maps become containers keyed by each key's toString, while arrays, lists and sets become
      // lists keyed by index.
      XAttributeContainer attribute = factory.createAttributeContainer(key, null);
      mp.forEach((k, v) -> {
        attribute.getAttributes().put(k.toString(), dataToXAttribute(k.toString(), v));
      });
      return attribute;
    } else if (data instanceof List) {
      XAttributeList attribute = factory.createAttributeList(key, null);
      int count = 0;
      for (Object element : (List<?>) data) {
        String elementKey = String.valueOf(count++);
        attribute.getAttributes().put(elementKey, dataToXAttribute(elementKey, element));
      }
      return attribute;
    } else if (data instanceof Set) {
      // Element positions follow the set's iteration order.
      Object[] nativeSetList = ((Set<?>) data).toArray();
      return dataToXAttribute(key, nativeSetList);
    } else {
      // Any other type, numbers included, becomes a literal of its toString; for example Integer 5
      // gives "5". The recursion ends in the String branch.
      return dataToXAttribute(key, data.toString());
    }
  }

  /**
   * Builds a sample log filled with fixed dummy traces and events.
   */
  public static XLog createLog() {
    XLog log = factory.createLog();
    log.getExtensions().add(XTimeExtension.instance());
    log.getExtensions().add(XConceptExtension.instance());
    log.getExtensions().add(XOrganizationalExtension.instance());
    // Three traces of ten events each, all with identical attributes apart from the timestamp.
    for (int i = 0; i < 3; i++) {
      XTrace trace = factory.createTrace();
      XConceptExtension.instance().assignName(trace, "Trace number " + i);
      for (int j = 0; j < 10; j++) {
        XEvent event = factory.createEvent();
        XAttributeMap attributes = event.getAttributes();
        XAttributeLiteral x = factory.createAttributeLiteral("x", "abcdefg", null);
        attributes.put(x.getKey(), x);
        // The nested attribute hangs under "x", showing that attributes can carry sub-attributes.
        x.getAttributes().put("test", factory.createAttributeLiteral("test", "subsub", null));
        XAttributeDiscrete y = factory.createAttributeDiscrete("y", 3L, null);
        attributes.put(y.getKey(), y);

        // Date takes milliseconds since the epoch, so the events fall at 0, 10, 20 and so on up to
        // 90 seconds after it.
        XTimeExtension.instance().assignTimestamp(event, new Date(j * 10000));
        XConceptExtension.instance().assignName(event, "myName");
        XOrganizationalExtension.instance().assignResource(event, "myResource");
        trace.add(event);
      }
      log.add(trace);
    }
    return log;
  }
}
