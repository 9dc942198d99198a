package com.velrerix.tcserver.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.tomcat.util.modeler.Registry;
import org.junit.Test;

import com.velrerix.tcserver.test.EmbeddedTomcat;

public class StatusReportValveTest {

    @Test
    public void reportsTheConfiguredBodiesAndIsControlledOverJmx() throws Exception {
        StatusReportValve valve = new StatusReportValve();
        assertTrue(valve.setProperty("error.404", "Not here."));
        EmbeddedTomcat tomcat = new EmbeddedTomcat(valve);
        try {
            assertEquals("404\nNot here.", tomcat.get("status=404"));
            assertTrue(valve.setProperty("error.503", tomcat.url("body=fetched")));
            assertEquals("503\nfetched", tomcat.get("status=503"));

            MBeanServer server = Registry.getRegistry(null, null).getMBeanServer();
            ObjectName name = new ObjectName("tcServer:type=Security,name=StatusReportValve,host=localhost,engine=Tomcat");
            server.invoke(name, "setStatus", new Object[] { 404, "Changed." }, new String[] { "int", "java.lang.String" });
            assertEquals("404\nChanged.", tomcat.get("status=404"));
        } finally {
            tomcat.stop();
        }
    }
}
