/*
 * Tests the wrapping DataSource built by DataSourceFactory. Connection waits are counted per
 * request in the diagnostics history of a ThreadDiagnosticsValve. The wrapper also registers and
 * unregisters its own MBean alongside the one Tomcat registers for the resource.
 */
package com.velrerix.tcserver.serviceability.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.apache.tomcat.util.modeler.Registry;
import org.junit.Test;

import com.velrerix.tcserver.test.EmbeddedTomcat;

public class DataSourceTest {

    /** A Resource of type javax.sql.DataSource, as Tomcat hands it to the factory. */
    static DataSource resource(String url) throws Exception {
        // getObjectInstance reads the pool settings from these address entries and passes them to
        // createDataSource, which wraps the pool.
        Reference ref = new Reference("javax.sql.DataSource");
        ref.add(new StringRefAddr("driverClassName", "org.h2.Driver"));
        ref.add(new StringRefAddr("url", url));
        // initialSize 1 opens one connection when the pool is made; maxWait 1000 bounds a wait for
        // a connection to 1000 ms.
        ref.add(new StringRefAddr("initialSize", "1"));
        ref.add(new StringRefAddr("maxWait", "1000"));
        return (DataSource) new DataSourceFactory().getObjectInstance(ref, null, null, null);
    }

    @Test
    public void eachRequestCountsItsConnectionWaits() throws Exception {
        ThreadDiagnosticsValve valve = new ThreadDiagnosticsValve();
        // With a threshold of 200, the first request, which sleeps 300, runs past it.
        valve.setThreshold(200);
        EmbeddedTomcat tomcat = new EmbeddedTomcat(valve);
        try {
            // An in-memory H2 database, named so that it is not shared with the other test.
            EmbeddedTomcat.dataSource = resource("jdbc:h2:mem:datasource002");
            tomcat.get("db=1&sleep=300");
            // a pool that can't connect; the factory would fail at once
            PoolProperties missing = new PoolProperties();
            missing.setDriverClassName("org.h2.Driver");
            // IFEXISTS=TRUE makes H2 refuse to create the database, so every connection attempt
            // fails.
            missing.setUrl("jdbc:h2:./target/missing/db;IFEXISTS=TRUE");
            EmbeddedTomcat.dataSource = new DataSource(new org.apache.tomcat.jdbc.pool.DataSource(missing));
            // The failed getConnection becomes a ServletException and so a 500.
            assertTrue(tomcat.get("db=1").startsWith("500"));

            MBeanServer server = Registry.getRegistry(null, null).getMBeanServer();
            CompositeData[] history = (CompositeData[]) server.getAttribute(
                    new ObjectName("tcServer:type=Serviceability,name=DiagnosticsValve,host=localhost,engine=Tomcat"), "requestDiagnosticsCD");
            // One entry per request, in request order.
            assertEquals(2, history.length);
            // The first request got its connection; the second failed once and got none.
            assertEquals(1, history[0].get("nrOfConnectionsSuccess"));
            assertEquals(0, history[0].get("nrOfConnectionsFailure"));
            assertEquals(0, history[1].get("nrOfConnectionsSuccess"));
            assertEquals(1, history[1].get("nrOfConnectionsFailure"));
        } finally {
            tomcat.stop();
        }
    }

    @Test
    public void registersItsOwnMBeanWithTheResource() throws Exception {
        Registry registry = Registry.getRegistry(null, null);
        ObjectName tomcatName = new ObjectName("Catalina:type=DataSource,class=javax.sql.DataSource,name=\"jdbc/test\"");
        ObjectName ownName = new ObjectName("tcServer:type=Serviceability,name=DiagnosticsDataSource,jndiname=\"jdbc/test\"");
        // as Tomcat registers a javax.sql.DataSource resource
        registry.registerComponent(resource("jdbc:h2:mem:mbean002"), tomcatName, null);
        assertTrue(registry.getMBeanServer().isRegistered(ownName));
        // Unregistering Tomcat's name removes the wrapper's name as well.
        registry.unregisterComponent(tomcatName);
        assertFalse(registry.getMBeanServer().isRegistered(ownName));
    }
}
