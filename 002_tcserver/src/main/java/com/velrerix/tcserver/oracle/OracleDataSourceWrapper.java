/*
 * Extends the Oracle JDBC data source factory so a JNDI Reference can also carry four connection
 * defaults: autoCommit, transactionIsolation, catalog and readOnly. The parent builds the data
 * source, then whichever of those addresses are present are copied into Properties and the result
 * is wrapped in DataSourceProxy. The proxy parses the values once and applies them to every
 * connection it returns. A result that is not a DataSource is returned unchanged.
 */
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
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSourceFactory;

public class OracleDataSourceWrapper extends OracleDataSourceFactory {

	/**
	 * Entry order must match the index constants below, e.g. ALL_PROPERTIES[CATALOG] is "catalog".
	 */
	private static final String[] ALL_PROPERTIES = new String[] {
		"autoCommit",
		"transactionIsolation",
		"catalog",
		"readOnly",
		};

	private static final int AUTO_COMMIT = 0;
	private static final int TRANSACTION_ISOLATION = 1;
	private static final int CATALOG = 2;
	private static final int READ_ONLY = 3;

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx,	Hashtable environment) throws Exception {
		Object ds = super.getObjectInstance(obj, name, nameCtx, environment);
		if (ds instanceof DataSource) {
			// obj is taken as the Reference the parent just used; each address's content is stored
			// via toString.
			Reference ref = (Reference) obj;
			Properties properties = new Properties();
			for (int i = 0; i < ALL_PROPERTIES.length; i++ ) {
				String propertyName = ALL_PROPERTIES[i];
				RefAddr ra = ref.get(propertyName);
				// Absent addresses are left out, so the proxy leaves that connection setting at
				// the driver's default.
				if (ra != null ) {
					String propertyValue = ra.getContent().toString();
					properties.setProperty(propertyName, propertyValue);
				}
			}
			return new DataSourceProxy((DataSource) ds, properties);
		}
		return ds;
	}

	public static class DataSourceProxy implements DataSource {

		/**
		 * The delegate.
		 */
	    protected DataSource delegate;

		/**
		 * The properties.
		 */
		protected Properties properties = null;

		/**
		 * A null field means the setting was not configured and init skips it.
		 */
		protected Boolean autoCommit = null;
		protected String catalog = null;
		protected Boolean readOnly = null;
		protected Integer transactionIsolation = null;

		public DataSourceProxy(DataSource delegate, Properties properties) {
			this.delegate = delegate;
			this.properties = properties;

			// Boolean.valueOf is true only for "true" in any letter case; any other text, such as
			// "yes", becomes false.
			if ( properties.getProperty(ALL_PROPERTIES[AUTO_COMMIT])!= null ) {
				autoCommit = Boolean.valueOf(properties.getProperty(ALL_PROPERTIES[AUTO_COMMIT]));
			}
			if ( properties.getProperty(ALL_PROPERTIES[CATALOG])!= null ) {
				catalog = properties.getProperty(ALL_PROPERTIES[CATALOG]);
			}
			if ( properties.getProperty(ALL_PROPERTIES[READ_ONLY])!= null ) {
				readOnly = Boolean.valueOf(properties.getProperty(ALL_PROPERTIES[READ_ONLY]));
			}
			if ( properties.getProperty(ALL_PROPERTIES[TRANSACTION_ISOLATION])!= null ) {
				// Must be the numeric java.sql.Connection constant, e.g. 2 for
				// TRANSACTION_READ_COMMITTED; text such as "READ_COMMITTED" throws
				// NumberFormatException out of getObjectInstance.
				transactionIsolation = Integer.valueOf(properties.getProperty(ALL_PROPERTIES[TRANSACTION_ISOLATION]));
			}
		}

		public Connection getConnection() throws SQLException {
			Connection con = delegate.getConnection();
			// Settings are reapplied on every call, so a reused pooled connection gets them again
			// even if an earlier user changed them.
			init(con);
			return con;
		}

		public Connection getConnection(String username, String password) throws SQLException {
			Connection con = delegate.getConnection(username, password);
			init(con);
			return con;
		}

		/**
		 * Applies isolation, catalog, readOnly, then autoCommit. On the first SQLException, the
		 * connection is closed and that exception is rethrown, so callers never get a partly
		 * configured connection; a failure to close is swallowed to keep the original error.
		 */
		public void init(Connection con) throws SQLException {
			try{
				if ( transactionIsolation != null ) con.setTransactionIsolation(transactionIsolation.intValue());
				if ( catalog != null ) con.setCatalog(catalog);
				if ( readOnly != null ) con.setReadOnly(readOnly.booleanValue());
				if ( autoCommit != null ) con.setAutoCommit(autoCommit.booleanValue());
			} catch (SQLException x) {
				try {
					con.close();
				}catch ( Exception ignored ){}
				throw x;
			}
		}

		/**
		 * The timeout, log writer and parent logger methods pass straight through to the delegate.
		 */
		public int getLoginTimeout() throws SQLException {
			return delegate.getLoginTimeout();
		}

		public PrintWriter getLogWriter() throws SQLException {
			return delegate.getLogWriter();
		}

		public void setLoginTimeout(int seconds) throws SQLException {
			delegate.setLoginTimeout(seconds);
		}

		public void setLogWriter(PrintWriter out) throws SQLException {
			delegate.setLogWriter(out);
		}

		public boolean isWrapperFor(Class<?> iface) throws SQLException {
			return false;
		}

		public <T> T unwrap(Class<T> iface) throws SQLException {
			return null;
		}

		public Logger getParentLogger() throws SQLFeatureNotSupportedException {
			return delegate.getParentLogger();
		}

	}
}
