/*
 * Tests ThreadDiagnosticsValve in an embedded Tomcat. Requests slower than the 200 ms threshold,
 * failed requests, and requests still running at a background pass are logged as warnings. They
 * are also kept in a bounded history read over JMX as CompositeData, and sent as JMX
 * notifications. setUp sets the threshold and zero intervals before the server starts, then
 * subscribes to the valve's MBean. Notification types are collected in a list guarded by its own
 * lock.
 */
package com.velrerix.tcserver.serviceability.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.apache.tomcat.util.modeler.Registry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.velrerix.tcserver.test.EmbeddedTomcat;
import com.velrerix.tcserver.test.LogCapture;

public class ThreadDiagnosticsValveTest {

    /**
     * The valve's MBean name; both the notification listener and history() use it.
     */
    static final String ONAME = "tcServer:type=Serviceability,name=DiagnosticsValve,host=localhost,engine=Tomcat";

    private final ThreadDiagnosticsValve valve = new ThreadDiagnosticsValve();
    private final LogCapture log = new LogCapture(ThreadDiagnosticsValve.class);
    private final List<String> notifications = new ArrayList<String>();
    private EmbeddedTomcat tomcat;

    @Before
    public void setUp() throws Exception {
        // 200 lies between the 10 and 400 sleeps the tests use, so only the longer request counts
        // as slow.
        valve.setThreshold(200);
        // Zero intervals turn off throttling, so each event is logged and notified; the throttling
        // test raises them.
        valve.setLoggingInterval(0);
        valve.setNotificationInterval(0);
        tomcat = new EmbeddedTomcat(valve);
        Registry.getRegistry(null, null).getMBeanServer().addNotificationListener(new ObjectName(ONAME), new NotificationListener() {
            public void handleNotification(Notification notification, Object handback) {
                // The listener runs on a JMX thread, so both adding to the list and reading it
                // lock the list.
                synchronized (notifications) {
                    notifications.add(notification.getType());
                }
            }
        }, null, null);
    }

    @After
    public void tearDown() throws Exception {
        tomcat.stop();
        log.close();
    }

    /**
     * Reads the valve's history attribute as an array of CompositeData, oldest record first.
     */
    private CompositeData[] history() throws Exception {
        MBeanServer server = Registry.getRegistry(null, null).getMBeanServer();
        return (CompositeData[]) server.getAttribute(new ObjectName(ONAME), "requestDiagnosticsCD");
    }

    @Test
    public void reportsSlowAndFailedRequests() throws Exception {
        // The 10 ms request stays under the threshold and leaves no trace. The 400 ms one is slow
        // and the thrown one failed, which gives two records in that order.
        tomcat.get("sleep=10");
        tomcat.get("sleep=400");
        tomcat.get("throw=failed%20on%20purpose");

        assertEquals(1, log.count(Level.WARNING, "RequestDiagnostics[slow-request]"));
        assertEquals(1, log.count(Level.WARNING, "Query String:sleep=400"));
        assertEquals(1, log.count(Level.WARNING, "RequestDiagnostics[failed-request]"));
        assertEquals(1, log.count(Level.WARNING, "Throwable:failed on purpose"));
        CompositeData[] history = history();
        assertEquals(2, history.length);
        assertEquals("/t", history[0].get("uri"));
        assertEquals("sleep=400", history[0].get("queryString"));
        // The start and stop times span at least the 400 ms sleep.
        assertTrue((Long) history[0].get("stopTime") - (Long) history[0].get("startTime") >= 400);
        assertEquals("throw=failed%20on%20purpose", history[1].get("queryString"));
        synchronized (notifications) {
            assertEquals("[slow-request, failed-request]", notifications.toString());
        }
    }

    @Test
    public void reportsAStuckRequestOnce() throws Exception {
        Thread request = new Thread() {
            public void run() {
                try {
                    tomcat.get("sleep=1200");
                } catch (Exception ignore) {
                }
            }
        };
        request.start();
        // After 500 ms the 1200 ms request is still running, so the first background pass finds it
        // stuck; the second pass right after must not report it again.
        Thread.sleep(500);
        valve.backgroundProcess();
        valve.backgroundProcess();
        assertEquals(1, log.count(Level.WARNING, "RequestDiagnostics[stuck-request]"));
        assertEquals(1, log.count(Level.WARNING, "In Progress..."));
        request.join();
        // Once the request has finished, another pass adds no further stuck report.
        valve.backgroundProcess();
        assertEquals(1, log.count(Level.WARNING, "RequestDiagnostics[stuck-request]"));
        synchronized (notifications) {
            assertEquals("stuck-request", notifications.get(0));
        }
    }

    @Test
    public void keepsAtMostHistoryRecords() throws Exception {
        // With history set to 2, three failures leave only the last two, because the oldest record
        // is dropped.
        valve.setHistory(2);
        for (int i = 0; i < 3; i++) {
            tomcat.get("throw=" + i);
        }
        CompositeData[] history = history();
        assertEquals(2, history.length);
        assertEquals("throw=1", history[0].get("queryString"));
        assertEquals("throw=2", history[1].get("queryString"));
    }

    @Test
    public void throttlesLoggingAndNotificationsByInterval() throws Exception {
        // A 60 second interval lets only the first of three failures be logged and notified, while
        // the history still records all three.
        valve.setLoggingInterval(60000);
        valve.setNotificationInterval(60000);
        for (int i = 0; i < 3; i++) {
            tomcat.get("throw=" + i);
        }
        assertEquals(1, log.count(Level.WARNING, "RequestDiagnostics[failed-request]"));
        synchronized (notifications) {
            assertEquals(1, notifications.size());
        }
        assertEquals(3, history().length);
    }

    @Test
    public void logsExtendedDataWhenAsked() throws Exception {
        // Extended data adds thread info, the protocol, headers and parameters to both the log and
        // the record's extendedInfo.
        valve.setLogExtendedData(true);
        tomcat.get("sleep=300&extra=value");
        assertEquals(1, log.count(Level.WARNING, "Thread Info:"));
        assertEquals(1, log.count(Level.WARNING, "Protocol:HTTP/1.1"));
        assertEquals(1, log.count(Level.WARNING, "Request Headers:"));
        assertEquals(1, log.count(Level.WARNING, "Name:extra\n\t\t\tValue:value"));
        assertTrue(((String) history()[0].get("extendedInfo")).contains("Request Parameters:"));
    }

    @Test
    public void theCompositeDataListsTheQueries() throws Exception {
        // Exercises ThreadDiagnostics directly, without a request. Entries are joined with ### in
        // order, and a successful query leaves an empty exception slot. Connection waits are
        // counted per outcome with their times summed, 3 + 4 = 7.
        ThreadDiagnostics diagnostics = new ThreadDiagnostics();
        diagnostics.addQuerySuccess("select 1", 5);
        diagnostics.addQueryFailure("select x", 7, new IllegalStateException("no column x"));
        diagnostics.waitedForConnection(3, true);
        diagnostics.waitedForConnection(4, false);
        CompositeData data = diagnostics.clone().getCompositeData(ThreadDiagnosticsValve.getCompositeType());
        assertEquals(2, data.get("nrOfQueries"));
        assertEquals("select 1###select x", data.get("queries"));
        assertEquals("5###7", data.get("queryTimes"));
        assertEquals("true###false", data.get("success"));
        assertEquals("###no column x", data.get("queryExceptions"));
        assertEquals(1, data.get("nrOfConnectionsSuccess"));
        assertEquals(1, data.get("nrOfConnectionsFailure"));
        assertEquals(7L, data.get("connectionAcquisitionTime"));
        // the records of other threads have ids of their own
        assertFalse(data.get("id").equals(new ThreadDiagnostics().getCompositeData(ThreadDiagnosticsValve.getCompositeType()).get("id")));
    }
}
