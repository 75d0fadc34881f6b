/* Stand-in for OpenXES, which no package registry serves: only what torrotro calls. */
package org.deckfour.xes.model;

import java.util.ArrayList;

/**
 * The events of one case, in order.
 */
public class XTrace extends ArrayList<XEvent> implements XAttributable {
    private static final long serialVersionUID = 1L;
    private final XAttributeMap attributes = new XAttributeMap();

    @Override
    public XAttributeMap getAttributes() {
        return attributes;
    }
}
