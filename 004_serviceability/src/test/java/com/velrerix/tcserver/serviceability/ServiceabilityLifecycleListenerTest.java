package com.velrerix.tcserver.serviceability;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.core.StandardServer;
import org.junit.Test;

public class ServiceabilityLifecycleListenerTest {

    @Test
    public void logsItsInitTextAtTheInitEventOnly() {
        final List<String> messages = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(ServiceabilityLifecycleListener.class.getName());
        logger.addHandler(handler);
        try {
            ServiceabilityLifecycleListener listener = new ServiceabilityLifecycleListener();
            StandardServer server = new StandardServer();
            for (String type : new String[] { Lifecycle.BEFORE_START_EVENT, Lifecycle.INIT_EVENT, Lifecycle.START_EVENT,
                    Lifecycle.STOP_EVENT, Lifecycle.DESTROY_EVENT }) {
                listener.lifecycleEvent(new LifecycleEvent(server, type));
            }
            assertEquals(1, messages.size());
            assertEquals("Serviceability lifecycle listener initialized.", messages.get(0));
        } finally {
            logger.removeHandler(handler);
        }
    }
}
