/* Stand-in for OpenXES, which no package registry serves: only what torrotro calls. */
package org.deckfour.xes.model;

import java.util.LinkedHashMap;

/**
 * Attributes by key, in the order they were put.
 */
public class XAttributeMap extends LinkedHashMap<String, XAttribute> {
    private static final long serialVersionUID = 1L;
}
