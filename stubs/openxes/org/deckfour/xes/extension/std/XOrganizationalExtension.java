/* Stand-in for OpenXES, which no package registry serves: only what torrotro calls. */
package org.deckfour.xes.extension.std;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributeLiteral;
import org.deckfour.xes.model.XEvent;

public class XOrganizationalExtension extends XExtension {
    private static final XOrganizationalExtension INSTANCE = new XOrganizationalExtension();

    private XOrganizationalExtension() {
        super("Organizational", "org", "http://www.xes-standard.org/org.xesext");
    }

    public static XOrganizationalExtension instance() {
        return INSTANCE;
    }

    /**
     * Unlike OpenXES, the stored attribute keeps no link to this extension.
     */
    public void assignResource(XEvent element, String value) {
        String key = getPrefix() + ":resource";
        element.getAttributes().put(key, new XAttributeLiteral(key, value));
    }
}
