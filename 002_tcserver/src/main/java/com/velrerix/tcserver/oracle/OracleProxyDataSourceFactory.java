package com.velrerix.tcserver.oracle;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;

import org.apache.naming.factory.ResourceLinkFactory;

/**
 * This factory implements authentication using the Oracle Proxy Connection support. 
 * This support allows a proxy user to log in in the name of another user and 
 * thus connect directly to the user without prompting for a password.
 * See the oracle JDBC documentation for more details.
 * 
 * You can configure this datasource in Tomcat like this.
 * 
 * <Resource 
 * 		name="jdbc/Oracle"
 * 		type="javax.sql.DataSource"
 * 		factory="com.velrerix.tcserver.oracle.OracleProxyDataSourceFactory"
 *  />
 * 
 * along with these properties (required).
 * 
 * username(String)	- the name of the proxy user, which has CONNECT permissions on other users
 * password(String)	- the password of the proxy user.
 * 
 * Grant the proxy user connection rights on YYY
 * 
 * > alter user YYY grant connect through XXX;
 * 
 * If you need to close a connection, without returning it,
 * make sure that you invoke the close method like this.
 * 
 * conn.close(OracleConnection.PROXY_SESSION);
 * to close also the dynamic session for the user.
 * 
 * For more details see the DOCs for oracle.jdbc.OracleConnection, and
 * chapters on RAC and Client side Proxy connections.
 */
public class OracleProxyDataSourceFactory extends ResourceLinkFactory {
	
	protected org.apache.juli.logging.Log log = org.apache.juli.logging.LogFactory.getLog(OracleProxyDataSourceFactory.class);

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
			Hashtable environment) throws NamingException {
		// obj is assumed to be a Reference. Its username and password are read only when the
		// resolved object is an OracleDataSource.
		Object result = super.getObjectInstance(obj, name, nameCtx, environment);
		Reference ref = (Reference)obj;
		
		// Both username and password are required. If either is missing, a NamingException is
		// thrown before any wrapping.
		if ( result instanceof OracleDataSource ) {
			/*
			 * password(String)	- the password of the proxy user.
			 */
			if ( ref.get("password")==null ) throw new NamingException("Property 'password' is required for the OracleProxyDataSourceFactory'");
			/*
			 * username(String)	- the name of the proxy user, which has CONNECT permissions on other users
			 */
			if ( ref.get("username")==null ) throw new NamingException("Property 'username' is required for the OracleProxyDataSourceFactory'");

			/*
			 * Grab values from the naming system
			 */
			String password = ref.get("password").getContent().toString();
    		String username = ref.get("username").getContent().toString();
			//create a proxy datasource 
    		return new OracleProxyDataSource(username,password,(OracleDataSource)result);
		}else {
			//no matching factory configured
			log.error(new StringBuilder("Misconfigured datasource[").append(name).
					append("]! The configured datasource didn't return an OracleDataSource object, class returned:").
					append((result == null)?"null":result.getClass().getName()).toString());
		}
		//return the object unaltered
		return result;
	}
	
	/**
	 * This is the proxy class that implements the operations 
	 * on the datasource.
	 */
	public static class OracleProxyDataSource implements DataSource {
		
		public static final String SCHEMA_TAG = "schema";
		
		protected String username;
		protected String password;
		
		/**
		 * The object that this proxy acts on behalf of.
		 */
		protected OracleDataSource datasource;
		
		public OracleProxyDataSource(String user, String passwd, OracleDataSource ds) {
			username = user;
			password = passwd;
			datasource = ds;
		}

		public Connection getConnection() throws SQLException {
			// A null user makes the delegate use its own configured credentials.
			return getConnection(null,null);
		}
		
		/**
		 * The configured username and password are sent as the proxy user name and password, using
		 * the user-name proxy type.
		 */
		protected void openProxySession(OracleConnection conn) throws SQLException {
			//initialize the 2nd connection as a proxy session
        	Properties props = new Properties();
        	props.put(OracleConnection.PROXY_USER_NAME,username);
        	props.put(OracleConnection.PROXY_USER_PASSWORD,password);
        	conn.openProxySession(OracleConnection.PROXYTYPE_USER_NAME,props);
		}

		/**
		 * Override if you haven't labeled the proxied user the same as the oracle schema
		 * @param conn - a connection to test
		 * @return true if this datasource user name matches the proxy connection
		 */
		protected boolean isProxyForThisDataSource(OracleConnection conn) throws SQLException {
			// Exact, case-sensitive comparison between the configured username and the
			// connection's current user name.
			return username.equals(conn.getUserName());
		}

		public Connection getConnection(String user, String passwd)	throws SQLException {
			//get the connection for the current user
	    	OracleConnection conn = null;
	    	// The two-argument call is used only when user is non-null; passwd may still be null.
	    	if (  user != null ) {
	    		conn = (OracleConnection)datasource.getConnection(user,passwd);
	    	} else {
	    		conn = (OracleConnection)datasource.getConnection();
	    	}
	    	
	    	// Fails at once rather than handing a null connection on to the proxy session logic.
	    	if ( conn ==null ) throw new SQLException("Oracle DataSource returned null connection. Pool exchausted?");
	    	//
	    	// If the connection already is a proxy session, and 
	    	// the user names don't match, log out and open a new
	    	// proxy session for the current user
	    	//
	    	try {
	    		// A pooled connection may still carry a proxy session from an earlier borrower. It
	    		// is kept when the user matches; otherwise only the proxy session is closed and a
	    		// new one opened. A connection without a proxy session always gets one.
	    		if ( conn.isProxySession() ) {
	    			if ( !isProxyForThisDataSource(conn) ) {
	    				//logout, but don't close the connection
	    				conn.close(OracleConnection.PROXY_SESSION);
	    				//login as the new user
	    				openProxySession(conn);
	    			}
	    		}else {
	    			openProxySession(conn);
	    		}
	    	} catch (SQLException x) {
	    		//hand the connection back to the pool
	    		conn.close();
	    		throw x;
	    	}
	    	
	    	//the pooled connection now impersonates the new user, and 
	    	//is ready for processing....
	    	return conn;
		}

		public boolean isWrapperFor(Class<?> iface) throws SQLException {
			return false;
		}

		public <T> T unwrap(Class<T> iface) throws SQLException {
			return null;
		}

		public int getLoginTimeout() throws SQLException {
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
