/*
 * Adapts the licensing library's Logger to a juli Log. Each level method joins its arguments into
 * one string and passes it to the delegate at the same level.
 */
package com.velrerix.tcserver.licensing;

import com.velrerix.vfabric.licensing.log.Logger;

import org.apache.juli.logging.Log;

final class LoggerAdapter extends Logger {

    private final Log delegate;

    LoggerAdapter(Log delegate) {
        this.delegate = delegate;
    }

    @Override
    public void debug(Object... arguments) {
        delegate.debug(formatArguments(arguments));
    }

    @Override
    public void error(Object... arguments) {
        delegate.error(formatArguments(arguments));
    }

    @Override
    public void info(Object... arguments) {
        delegate.info(formatArguments(arguments));
    }

    @Override
    public void warn(Object... arguments) {
        delegate.warn(formatArguments(arguments));
    }

    /**
     * Joins with ", " between items only, e.g. ("a", 3, null) gives "a, 3, null"; no arguments
     * gives "".
     */
    private String formatArguments(Object... arguments) {
        StringBuilder formatted = new StringBuilder();

        for (int i = 0; i < arguments.length; i++) {
            formatted.append(arguments[i]);
            if (i < arguments.length - 1) {
                formatted.append(", ");
            }
        }

        return formatted.toString();
    }

}
