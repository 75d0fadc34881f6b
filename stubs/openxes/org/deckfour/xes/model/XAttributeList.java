/* Stand-in for OpenXES, which no package registry serves: only what torrotro calls. */
package org.deckfour.xes.model;

/**
 * Its elements are its nested attributes.
 */
public class XAttributeList extends XAttribute {
    public XAttributeList(String key) {
        super(key, "list", null);
    }
}
