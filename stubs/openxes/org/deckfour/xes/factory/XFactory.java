/* Stand-in for OpenXES, which no package registry serves: only what torrotro calls. */
package org.deckfour.xes.factory;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributeBoolean;
import org.deckfour.xes.model.XAttributeContainer;
import org.deckfour.xes.model.XAttributeDiscrete;
import org.deckfour.xes.model.XAttributeList;
import org.deckfour.xes.model.XAttributeLiteral;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;

/**
 * Creates the elements of an event log. The extension arguments are not used.
 */
public class XFactory {

    public XLog createLog() {
        return new XLog();
    }

    public XTrace createTrace() {
        return new XTrace();
    }

    public XEvent createEvent() {
        return new XEvent();
    }

    /**
     * Unlike OpenXES, whose attributes report their extension through getExtension, the attributes
     * made here keep no link to it.
     */
    public XAttributeLiteral createAttributeLiteral(String key, String value, XExtension extension) {
        return new XAttributeLiteral(key, value);
    }

    public XAttributeBoolean createAttributeBoolean(String key, boolean value, XExtension extension) {
        return new XAttributeBoolean(key, value);
    }

    public XAttributeDiscrete createAttributeDiscrete(String key, long value, XExtension extension) {
        return new XAttributeDiscrete(key, value);
    }

    public XAttributeList createAttributeList(String key, XExtension extension) {
        return new XAttributeList(key);
    }

    public XAttributeContainer createAttributeContainer(String key, XExtension extension) {
        return new XAttributeContainer(key);
    }
}
