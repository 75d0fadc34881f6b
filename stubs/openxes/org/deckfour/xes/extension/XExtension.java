/* Stand-in for OpenXES, which no package registry serves: only what torrotro calls. */
package org.deckfour.xes.extension;

/**
 * A named set of attribute keys, all starting with the prefix.
 */
public class XExtension {
    private final String name;
    private final String prefix;
    private final String uri;

    protected XExtension(String name, String prefix, String uri) {
        this.name = name;
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getUri() {
        return uri;
    }
}
