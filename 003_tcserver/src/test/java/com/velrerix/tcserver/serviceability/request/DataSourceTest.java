package com.velrerix.tcserver.serviceability.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import javax.management.ObjectName;

import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.apache.tomcat.util.modeler.Registry;
import org.junit.After;
import org.junit.Test;

public class DataSourceTest {

    static DataSource dataSource(String url, boolean jmxEnabled) {
        PoolProperties properties = new PoolProperties();
        properties.setDriverClassName("org.h2.Driver");
        properties.setUrl(url);
        properties.setInitialSize(1);
        properties.setMaxWait(1000);
        properties.setJmxEnabled(jmxEnabled);
        return new DataSource(new org.apache.tomcat.jdbc.pool.DataSource(properties));
    }

    @After
    public void tearDown() {
        ThreadDiagnosticsValve.diagnostics.remove();
    }

    @Test
    public void countsTheConnectionWaitsOfTheRequest() throws Exception {
        ThreadDiagnostics diagnostics = ThreadDiagnosticsValve.diagnostics.get();
        dataSource("jdbc:h2:mem:datasource003", true).getConnection().close();
        try {
            dataSource("jdbc:h2:./target/missing/db;IFEXISTS=TRUE", true).getConnection();
            fail("connected to a missing database");
        } catch (SQLException expected) {
        }
        assertEquals(1, diagnostics.getNrOfSuccessWaits());
        assertEquals(1, diagnostics.getNrOfFailedWaits());

        // without diagnostics the connection is still handed out
        ThreadDiagnosticsValve.diagnostics.set(null);
        dataSource("jdbc:h2:mem:datasource003", true).getConnection().close();
    }

    @Test
    public void registersItsOwnMBeanOnlyWithJmxEnabled() throws Exception {
        Registry registry = Registry.getRegistry(null, null);
        ObjectName tomcatName = new ObjectName("Catalina:type=DataSource,host=localhost,context=/,class=javax.sql.DataSource,name=\"jdbc/test\"");
        ObjectName ownName = new ObjectName("tcServer:type=Serviceability,name=DiagnosticsDataSource,jndiname=\"jdbc/test\",host=localhost");
        registry.registerComponent(dataSource("jdbc:h2:mem:mbean003", false), tomcatName, null);
        assertFalse(registry.getMBeanServer().isRegistered(ownName));
        registry.unregisterComponent(tomcatName);

        registry.registerComponent(dataSource("jdbc:h2:mem:mbean003", true), tomcatName, null);
        assertTrue(registry.getMBeanServer().isRegistered(ownName));
        registry.unregisterComponent(tomcatName);
        assertFalse(registry.getMBeanServer().isRegistered(ownName));
    }
}
