/*
 * Tests LicensingLifecycleListener by firing a sequence of lifecycle events at it and recording
 * the states it reports to a LicenseManager. It also checks that a refusing license manager leads
 * to logged warnings, not thrown exceptions.
 */
package com.velrerix.tcserver.licensing;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.core.StandardServer;
import org.junit.Test;

import com.velrerix.tcserver.test.LogCapture;
import com.velrerix.vfabric.licensing.client.LicenseManager;

public class LicensingLifecycleListenerTest {

    private static void fire(LicensingLifecycleListener listener, String... types) {
        // All events share one server as their source.
        StandardServer server = new StandardServer();
        for (String type : types) {
            listener.lifecycleEvent(new LifecycleEvent(server, type, null));
        }
    }

    @Test
    public void tellsTheLicenseManagerOnAtInitAndOffAtStop() {
        final List<String> states = new ArrayList<String>();
        // The anonymous manager only records each state it is given, in order.
        LicensingLifecycleListener listener = new LicensingLifecycleListener(new LicenseManager() {
            public void setComponentState(String componentState) {
                states.add(componentState);
            }
        });
        fire(listener, Lifecycle.BEFORE_INIT_EVENT, Lifecycle.AFTER_INIT_EVENT, Lifecycle.START_EVENT, Lifecycle.STOP_EVENT, "init");
        // Of the five events, AFTER_INIT_EVENT gives "on", STOP_EVENT gives "off" and "init" gives
        // "on" again; the other two report nothing.
        assertEquals(Arrays.asList("on", "off", "on"), states);
    }

    @Test
    public void theRefusalOfTheLicenseManagerIsLoggedNotThrown() {
        LogCapture log = new LogCapture(LicensingLifecycleListener.class);
        try {
            // The no-argument constructor uses a manager that refuses both states.
            fire(new LicensingLifecycleListener(), Lifecycle.AFTER_INIT_EVENT, Lifecycle.STOP_EVENT);
            // Exactly one warning is expected for each state.
            assertEquals(1, log.count(Level.WARNING, "Failed to inform license manager of 'on' state"));
            assertEquals(1, log.count(Level.WARNING, "Failed to inform license manager of 'off' state"));
        } finally {
            // Detaches the capture even when an assertion fails.
            log.close();
        }
    }
}
