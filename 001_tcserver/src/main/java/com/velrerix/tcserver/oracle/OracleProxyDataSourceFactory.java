/*
 * Resolves a Tomcat resource link and, when the linked resource is an Oracle data source, wraps it
 * so that each connection it hands out runs under an Oracle proxy session for a configured user.
 * getObjectInstance reads that user's name and password from the link's reference and fails the
 * lookup if either is missing; any other resolved object is logged as a misconfiguration and
 * returned as is. OracleProxyDataSource fetches a physical connection from the Oracle source, then
 * opens, reuses or replaces the proxy session on it before returning it.
 */
package com.velrerix.tcserver.oracle;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.naming.factory.ResourceLinkFactory;

public class OracleProxyDataSourceFactory extends ResourceLinkFactory {

    protected Log log = LogFactory.getLog(OracleProxyDataSourceFactory.class);

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws NamingException {
        Object result = super.getObjectInstance(obj, name, nameCtx, environment);
        Reference ref = (Reference)obj;
        
        if ( result instanceof OracleDataSource ) {
            // The password is checked before the username, so when both are missing the error
            // names the password.
            if ( ref.get("password") == null ) {
                throw new NamingException("Property 'password' is required for the OracleProxyDataSourceFactory'");
            }
            if ( ref.get("username") == null ) {
                throw new NamingException("Property 'username' is required for the OracleProxyDataSourceFactory'");
            }
            
            String password = ref.get("password").getContent().toString();
            String username = ref.get("username").getContent().toString();
            
            
            // These proxy credentials come only from the reference and stay separate from any
            // credentials later passed to getConnection.
            return new OracleProxyDataSource(username, password,(OracleDataSource)result);
        } else {
            // The lookup still succeeds in this case: the caller receives the unwrapped object
            // with no proxy-session handling applied.
            log.error("Misconfigured datasource["+name+"]! The configured datasource didn't return an OracleDataSource object, class returned:"+(result==null?"null":result.getClass().getName()));
            return result;
        }
    }

    public static class OracleProxyDataSource implements DataSource {

        public static final String SCHEMA_TAG = "schema";
        protected String username;
        protected String password;
        protected OracleDataSource datasource;

        public OracleProxyDataSource(String username, String password, OracleDataSource datasource) {
            this.username = username;
            this.password = password;
            this.datasource = datasource;
        }

        public Connection getConnection() throws SQLException {
            // Passing null makes the physical connection use the Oracle source's own configured
            // login.
            return getConnection(null,null);
        }
        
        /**
         * Opens a proxy session by user name on the physical connection, using the configured
         * proxy user and password rather than the connection's own login.
         */
        protected void openProxySession(OracleConnection conn) throws SQLException {
            java.util.Properties props = new java.util.Properties();
            props.put(OracleConnection.PROXY_USER_NAME, username);
            props.put(OracleConnection.PROXY_USER_PASSWORD, password);
            conn.openProxySession(OracleConnection.PROXYTYPE_USER_NAME, props);
        }
        
        protected boolean isProxyForThisDataSource(OracleConnection conn) throws SQLException {
            // A proxy session matches only when its user name equals the configured one exactly,
            // letter case included.
            return username.equals(conn.getUserName());
        }

        /**
         * The parameters shadow the fields: they choose the login for the physical connection,
         * while the fields always name the proxy user. A null username ignores the password and
         * uses the source's default login.
         */
        public Connection getConnection(String username, String password) throws SQLException {
            OracleConnection conn = null;
            if (username!=null) {
                conn = (OracleConnection) datasource.getConnection(username, password);
            } else {
                conn = (OracleConnection) datasource.getConnection();
            }
            if (conn == null ) {
                throw new SQLException("Oracle DataSource returned null connection. Pool exchausted?");
            }
            try {
                // Pooled connections may still carry a proxy session from an earlier borrower. For
                // example, a session left for user A when this source is configured for user B has
                // only its proxy session closed, keeping the physical connection, and a new
                // session is opened for B; a session already for B is reused as is.
                if (conn.isProxySession()) {
                    if (!isProxyForThisDataSource(conn)) {
                        //proxy is for another user
                        conn.close(OracleConnection.PROXY_SESSION);
                        openProxySession(conn);
                    }
                } else {
                    openProxySession(conn);
                }
            } catch (SQLException x) {
                // hand the connection back to the pool
                conn.close();
                // The original exception is rethrown after close, so the caller sees why the
                // session setup failed.
                throw x;
            }
            return conn;
        }

        public boolean isWrapperFor(Class<?> iface) throws SQLException {
            return false;
        }

        public <T> T unwrap(Class<T> iface) throws SQLException {
            return null;
        }

        public int getLoginTimeout() throws SQLException {
            // Timeout, log writer and parent logger calls go straight to the wrapped Oracle
            // source, so setting them here changes that source itself.
            return datasource.getLoginTimeout();
        }


        public PrintWriter getLogWriter() throws SQLException {
            return datasource.getLogWriter();
        }

        public void setLoginTimeout(int seconds) throws SQLException {
            datasource.setLoginTimeout(seconds);
        }

        public void setLogWriter(PrintWriter out) throws SQLException {
            datasource.setLogWriter(out);
        }

        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            return datasource.getParentLogger();
        }
        
    }
}
