/*
 * Captures the records of one named logger as "LEVEL message" lines and counts them by level and
 * text. The handler is attached at construction and must be closed, or it keeps collecting in
 * later tests.
 */
package com.velrerix.tcserver.test;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Collects what one logger writes, as "LEVEL message" lines.
 */
public class LogCapture extends Handler {

    private final Logger logger;
    public final List<String> lines = new ArrayList<String>();

    public LogCapture(Class<?> loggerClass) {
        logger = Logger.getLogger(loggerClass.getName());
        logger.addHandler(this);
    }

    @Override
    public synchronized void publish(LogRecord record) {
        // getMessage is the raw message, before any parameters are filled in.
        lines.add(record.getLevel() + " " + record.getMessage());
    }

    public synchronized int count(Level level, String text) {
        int n = 0;
        for (String line : lines) {
            // The level plus a space must open the line, so WARNING does not match a line of
            // another level.
            if (line.startsWith(level + " ") && line.contains(text)) {
                n++;
            }
        }
        return n;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        // Detaching the handler stops all further capture.
        logger.removeHandler(this);
    }
}
