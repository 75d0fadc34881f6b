/* Stand-in for OpenXES, which no package registry serves: only what torrotro calls. */
package org.deckfour.xes.model;

/**
 * Its elements are its nested attributes.
 */
public class XAttributeContainer extends XAttribute {
    public XAttributeContainer(String key) {
        super(key, "container", null);
    }
}
