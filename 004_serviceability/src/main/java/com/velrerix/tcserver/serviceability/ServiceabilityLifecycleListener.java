/*
 * Tomcat lifecycle listener that writes one informational log line, taken from a localized message
 * bundle, when the component it is attached to fires its init event; other event types are
 * ignored.
 */
package com.velrerix.tcserver.serviceability;

import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.util.StringManager;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class ServiceabilityLifecycleListener implements LifecycleListener {

    private static final Log log = LogFactory.getLog(ServiceabilityLifecycleListener.class);
    /**
     * Message keys are resolved against the LocalStrings bundle of the named package.
     */
    private static final StringManager sm = StringManager.getManager("com.velrerix.tcserver.serviceability");

    public int getStackTraceDepth() {
        return 0;
    }

    public void setStackTraceDepth(int stackTraceDepth) {
    }

    public void setDumpDir(String dumpDir) {
    }

    public String getDumpDir() {
        return null;
    }

    public void setDumpsOnInternalException(String dumps) {
    }

    public String getDumpsOnInternalException() {
        return null;
    }

    public void generateDump() {
    }

    public void generateSpecifiedDump(String[] dumpTypes) {
    }

    @Override
    public void lifecycleEvent(LifecycleEvent event) {
        if (org.apache.catalina.Lifecycle.INIT_EVENT == event.getType()) {
            // Logged at info level, so it appears only when this class's log category is enabled
            // at info or finer.
            log.info(sm.getString("listener.init"));
        }
    }

}
