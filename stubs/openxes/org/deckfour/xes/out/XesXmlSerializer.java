/* Stand-in for OpenXES, which no package registry serves: only what torrotro calls. */
package org.deckfour.xes.out;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XAttributeList;
import org.deckfour.xes.model.XAttributeMap;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;

/**
 * Writes an event log as an XES XML document.
 */
public class XesXmlSerializer {

    public void serialize(XLog log, OutputStream out) throws IOException {
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        w.write("<log xes.version=\"1.0\" xes.features=\"nested-attributes\" xmlns=\"http://www.xes-standard.org/\">\n");
        for (XExtension ext : log.getExtensions()) {
            w.write("  <extension name=\"" + escape(ext.getName()) + "\" prefix=\"" + escape(ext.getPrefix())
                    + "\" uri=\"" + escape(ext.getUri()) + "\"/>\n");
        }
        // Between the header and the traces, this stub writes only extensions and log attributes;
        // the OpenXES serializer also writes the log's global attributes and classifiers there.
        writeAttributes(w, log.getAttributes(), "  ");
        for (XTrace trace : log) {
            w.write("  <trace>\n");
            writeAttributes(w, trace.getAttributes(), "    ");
            for (XEvent event : trace) {
                w.write("    <event>\n");
                writeAttributes(w, event.getAttributes(), "      ");
                w.write("    </event>\n");
            }
            w.write("  </trace>\n");
        }
        w.write("</log>\n");
        w.flush();
    }

    private void writeAttributes(Writer w, XAttributeMap attributes, String indent) throws IOException {
        for (XAttribute attribute : attributes.values()) {
            w.write(indent + "<" + attribute.getTag() + " key=\"" + escape(attribute.getKey()) + "\"");
            if (attribute.getValue() != null) {
                w.write(" value=\"" + escape(format(attribute.getValue())) + "\"");
            }
            if (attribute.getAttributes().isEmpty()) {
                w.write("/>\n");
                continue;
            }
            w.write(">\n");
            if (attribute instanceof XAttributeList) {
                w.write(indent + "  <values>\n");
                writeAttributes(w, attribute.getAttributes(), indent + "    ");
                w.write(indent + "  </values>\n");
            } else {
                writeAttributes(w, attribute.getAttributes(), indent + "  ");
            }
            w.write(indent + "</" + attribute.getTag() + ">\n");
        }
    }

    private static String format(Object value) {
        if (value instanceof Date) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            return iso.format((Date) value);
        }
        return value.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
