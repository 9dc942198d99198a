/*
 * Stand-in for the logging of the maker's licensing client, which is not served anywhere.
 */
package com.velrerix.vfabric.licensing.log;

/**
 * Makes the loggers of the licensing client.
 */
public abstract class LogFactory {

    public abstract Logger getLogger(Class<?> clazz);

}
