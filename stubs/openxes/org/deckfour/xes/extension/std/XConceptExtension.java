/* Stand-in for OpenXES, which no package registry serves: only what torrotro calls. */
package org.deckfour.xes.extension.std;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributeLiteral;
import org.deckfour.xes.model.XAttributable;

public class XConceptExtension extends XExtension {
    private static final XConceptExtension INSTANCE = new XConceptExtension();

    private XConceptExtension() {
        super("Concept", "concept", "http://www.xes-standard.org/concept.xesext");
    }

    public static XConceptExtension instance() {
        return INSTANCE;
    }

    /**
     * Unlike OpenXES, the stored attribute keeps no link to this extension.
     */
    public void assignName(XAttributable element, String value) {
        String key = getPrefix() + ":name";
        element.getAttributes().put(key, new XAttributeLiteral(key, value));
    }
}
