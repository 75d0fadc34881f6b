/* Stand-in for OpenXES, which no package registry serves: only what torrotro calls. */
package org.deckfour.xes.model;

/**
 * A typed, keyed value; it may have nested attributes. The tag is its XES XML element name.
 */
public abstract class XAttribute implements XAttributable {
    private final String key;
    private final String tag;
    private final Object value;
    private final XAttributeMap attributes = new XAttributeMap();

    protected XAttribute(String key, String tag, Object value) {
        this.key = key;
        this.tag = tag;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getTag() {
        return tag;
    }

    /**
     * The value as XES writes it; null for lists and containers.
     */
    public Object getValue() {
        return value;
    }

    @Override
    public XAttributeMap getAttributes() {
        return attributes;
    }
}
