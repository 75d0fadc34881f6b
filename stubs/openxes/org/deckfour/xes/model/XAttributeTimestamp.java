/* Stand-in for OpenXES, which no package registry serves: only what torrotro calls. */
package org.deckfour.xes.model;

public class XAttributeTimestamp extends XAttribute {
    public XAttributeTimestamp(String key, java.util.Date value) {
        super(key, "date", value);
    }
}
