/* Stand-in for OpenXES, which no package registry serves: only what torrotro calls. */
package org.deckfour.xes.model;

public class XAttributeDiscrete extends XAttribute {
    public XAttributeDiscrete(String key, long value) {
        super(key, "int", value);
    }
}
