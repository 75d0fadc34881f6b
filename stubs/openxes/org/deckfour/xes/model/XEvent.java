/* Stand-in for OpenXES, which no package registry serves: only what torrotro calls. */
package org.deckfour.xes.model;

public class XEvent implements XAttributable {
    private final XAttributeMap attributes = new XAttributeMap();

    @Override
    public XAttributeMap getAttributes() {
        return attributes;
    }
}
