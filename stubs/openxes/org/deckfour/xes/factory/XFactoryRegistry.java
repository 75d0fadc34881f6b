/* Stand-in for OpenXES, which no package registry serves: only what torrotro calls. */
package org.deckfour.xes.factory;

public class XFactoryRegistry {
    private static final XFactoryRegistry INSTANCE = new XFactoryRegistry();
    private final XFactory factory = new XFactory();

    public static XFactoryRegistry instance() {
        return INSTANCE;
    }

    public XFactory currentDefault() {
        return factory;
    }
}
