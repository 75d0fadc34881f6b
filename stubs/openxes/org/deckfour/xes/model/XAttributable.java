/* Stand-in for OpenXES, which no package registry serves: only what torrotro calls. */
package org.deckfour.xes.model;

/**
 * An element that has attributes.
 */
public interface XAttributable {
    XAttributeMap getAttributes();
}
