/*
 * Stand-in for the logging of the maker's licensing client, which is not served anywhere.
 */
package com.velrerix.vfabric.licensing.log;

/**
 * A logger of the licensing client; where its entries go is set by {@link #setLogFactory(LogFactory)}.
 */
public abstract class Logger {

    private static volatile LogFactory logFactory;

    public static void setLogFactory(LogFactory factory) {
        logFactory = factory;
    }

    public abstract void debug(Object... arguments);

    public abstract void error(Object... arguments);

    public abstract void info(Object... arguments);

    public abstract void warn(Object... arguments);

}
