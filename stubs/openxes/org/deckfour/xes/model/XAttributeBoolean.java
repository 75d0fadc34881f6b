/* Stand-in for OpenXES, which no package registry serves: only what torrotro calls. */
package org.deckfour.xes.model;

public class XAttributeBoolean extends XAttribute {
    public XAttributeBoolean(String key, boolean value) {
        super(key, "boolean", value);
    }
}
