/* Stand-in for OpenXES, which no package registry serves: only what torrotro calls. */
package org.deckfour.xes.model;

public class XAttributeLiteral extends XAttribute {
    public XAttributeLiteral(String key, String value) {
        super(key, "string", value);
    }
}
