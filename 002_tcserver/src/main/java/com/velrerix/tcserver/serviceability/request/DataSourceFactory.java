package com.velrerix.tcserver.serviceability.request;

import java.util.Properties;

import javax.naming.Context;

/**
 * Creates the tomcat-jdbc pool of a <code>Resource</code> and hands it to a
 * {@link DataSource}, which records the connection waits of each request.
 */
public class DataSourceFactory extends org.apache.tomcat.jdbc.pool.DataSourceFactory {

	@Override
	public javax.sql.DataSource createDataSource(Properties properties, Context context, boolean XA) throws Exception {
		// tomcat-jdbc reads the Resource's properties and builds the pool; only the wrapping is
		// added, so every pool setting still applies.
		return new DataSource((org.apache.tomcat.jdbc.pool.DataSource) super.createDataSource(properties, context, XA));
	}
}
