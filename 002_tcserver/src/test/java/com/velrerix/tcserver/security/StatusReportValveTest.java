/*
 * Tests StatusReportValve in an embedded Tomcat. A body is configured inline and one is read from
 * a file URI, both are served for the matching status, and one is then changed through the valve's
 * MBean.
 */
package com.velrerix.tcserver.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.tomcat.util.modeler.Registry;
import org.junit.Test;

import com.velrerix.tcserver.test.EmbeddedTomcat;
import com.velrerix.tcserver.test.TestFiles;

public class StatusReportValveTest {

    @Test
    public void reportsTheConfiguredBodiesAndIsControlledOverJmx() throws Exception {
        File file = TestFiles.file("from the file");
        StatusReportValve valve = new StatusReportValve();
        // setProperty returns true when it accepts the key.
        assertTrue(valve.setProperty("error.404", "Not here."));
        // A URI value makes the body come from that file.
        assertTrue(valve.setProperty("error.500", file.toURI().toString()));
        EmbeddedTomcat tomcat = new EmbeddedTomcat(valve);
        try {
            assertEquals("404\nNot here.", tomcat.get("status=404"));
            // throw=failed raises a ServletException, so the 500 body is served; the expected text
            // ends with a new line that the file does not have.
            assertEquals("500\nfrom the file\n", tomcat.get("throw=failed"));

            MBeanServer server = Registry.getRegistry(null, null).getMBeanServer();
            ObjectName name = new ObjectName("tcServer:type=Security,name=StatusReportValve,host=localhost,engine=Tomcat");
            // setStatus takes the status code and the new body text, and the change applies to the
            // next request.
            server.invoke(name, "setStatus", new Object[] { 404, "Changed." }, new String[] { "int", "java.lang.String" });
            assertEquals("404\nChanged.", tomcat.get("status=404"));
        } finally {
            tomcat.stop();
        }
    }
}
