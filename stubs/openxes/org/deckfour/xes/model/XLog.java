/* Stand-in for OpenXES, which no package registry serves: only what torrotro calls. */
package org.deckfour.xes.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.deckfour.xes.extension.XExtension;

/**
 * The traces of an event log, with the extensions that its attributes use.
 */
public class XLog extends ArrayList<XTrace> implements XAttributable {
    private static final long serialVersionUID = 1L;
    private final XAttributeMap attributes = new XAttributeMap();
    private final Set<XExtension> extensions = new LinkedHashSet<>();

    @Override
    public XAttributeMap getAttributes() {
        return attributes;
    }

    public Set<XExtension> getExtensions() {
        return extensions;
    }
}
