/* Stand-in for OpenXES, which no package registry serves: only what torrotro calls. */
package org.deckfour.xes.extension.std;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributeTimestamp;
import org.deckfour.xes.model.XEvent;

public class XTimeExtension extends XExtension {
    private static final XTimeExtension INSTANCE = new XTimeExtension();

    private XTimeExtension() {
        super("Time", "time", "http://www.xes-standard.org/time.xesext");
    }

    public static XTimeExtension instance() {
        return INSTANCE;
    }

    /**
     * Unlike OpenXES, the stored attribute keeps no link to this extension.
     */
    public void assignTimestamp(XEvent element, java.util.Date value) {
        String key = getPrefix() + ":timestamp";
        element.getAttributes().put(key, new XAttributeTimestamp(key, value));
    }
}
