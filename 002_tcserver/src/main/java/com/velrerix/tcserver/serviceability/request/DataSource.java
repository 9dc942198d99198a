/*
 * Wraps a tomcat-jdbc pool so that each connection request made through it is timed and reported
 * to a diagnostics object, while pool configuration, statistics and maintenance calls pass
 * straight through to the wrapped pool. Both getConnection overloads fetch the diagnostics object
 * first, measure the time spent inside the pool, and report the elapsed milliseconds and the
 * outcome in a finally block. On JMX registration, preRegister builds a second ObjectName in the
 * tcServer domain from the key properties of the name it is given, and registers this same object
 * with the Tomcat modeler Registry under that name. preDeregister later unregisters that name, and
 * the oname field carries it between the two callbacks.
 */
package com.velrerix.tcserver.serviceability.request;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.apache.tomcat.jdbc.pool.Validator;
import org.apache.tomcat.util.modeler.Registry;

public class DataSource implements javax.sql.DataSource, MBeanRegistration, PoolConfiguration {
	/**
	 * The pool every method delegates to; none of them check it for null, so the constructor must
	 * be given a non-null pool.
	 */
	private org.apache.tomcat.jdbc.pool.DataSource ds = null;
	/**
	 * Name this object registered itself under in preRegister; null means that registration has
	 * not happened or has been undone.
	 */
	private ObjectName oname = null;
	/**
	 * Server passed to the preRegister call that performed the tcServer registration.
	 */
	protected MBeanServer mserver = null;
	
	/**
	 * Keeps the given pool reference as is; settings changed through this wrapper change that same
	 * pool.
	 */
	public DataSource(org.apache.tomcat.jdbc.pool.DataSource ds) {
		this.ds = ds;
	}
	
	/**
	 * Reads the diagnostics object from the static holder on ThreadDiagnosticsValve; both
	 * getConnection overloads call waitedForConnection on it without a null check, so it must be
	 * non-null wherever connections are requested.
	 */
	public ThreadDiagnostics getDiagnostics() { 
		return ThreadDiagnosticsValve.diagnostics.get();
	}
	
	/**
	 * Alias for {@link #getName()}
	 */
	public String getPoolName() {
		return ds.getName();
	}

	/**
	 * The report covers the whole wait inside the pool: if start is 1000 and the pool hands back a
	 * connection at 1250, waitedForConnection receives 250 and true.
	 */
	public Connection getConnection() throws SQLException {
		ThreadDiagnostics diagnostics = getDiagnostics();
		boolean success = true;
		// Taken after the diagnostics lookup, so only the time spent in the pool is measured.
		long start = System.currentTimeMillis();
		try {
			return ds.getConnection();
		} catch ( SQLException x ) {
			// Only SQLException marks the attempt as failed before it is rethrown; a runtime
			// exception from the pool still reaches the finally block with success left true.
			success = false;
			throw x;
		} finally {
			// Runs after the pool call has returned or thrown, so both successful and failed
			// attempts are reported exactly once.
			diagnostics.waitedForConnection(System.currentTimeMillis()-start,success);
		}
	}
	
	/**
	 * Same timing and reporting as the no-argument overload, with the credentials passed unchanged
	 * to the pool.
	 */
	public Connection getConnection(String username, String password) throws SQLException {
        ThreadDiagnostics diagnostics = getDiagnostics();
        boolean success = true;
        long start = System.currentTimeMillis();
        try {
            return ds.getConnection(username, password);
        } catch (SQLException x) {
            success = false;
            throw x;
        } finally {
            diagnostics.waitedForConnection(System.currentTimeMillis() - start,success);
        }
	}
	
	/**
	 * Login timeout and log writer are held by the wrapped pool, not by this wrapper.
	 */
	public int getLoginTimeout() throws SQLException {
		return ds.getLoginTimeout();
	}

	public PrintWriter getLogWriter() throws SQLException {
		return ds.getLogWriter();
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		ds.setLoginTimeout(seconds);
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		ds.setLogWriter(out);
	}

	/**
	 * Both wrapper queries are answered by the wrapped pool, so the results describe that pool
	 * rather than this object.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return ds.isWrapperFor(iface);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return ds.unwrap(iface);
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// the pool of this tomcat-jdbc version has no parent logger
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Required by MBeanRegistration; nothing is needed after deregistration.
	 */
	public void postDeregister() {
		
	}

	/**
	 * Required by MBeanRegistration; nothing is needed after registration.
	 */
	public void postRegister(Boolean registrationDone) {
		
	}

	public void preDeregister() throws Exception {
		// forget the name first: unregistering it deregisters this object again
		ObjectName registered = oname;
		oname = null;
		// A second call finds oname already null and does nothing.
		if ( registered != null ) Registry.getRegistry(null,null).unregisterComponent(registered);
	}

	/**
	 * Returns the given name unchanged, so the server registers this object under the caller's
	 * name; the tcServer name is an additional registration of the same object. For a name with
	 * name=jdbc/app, host=localhost and path=/shop, the extra name is
	 * tcServer:type=Serviceability,name=DiagnosticsDataSource,jndiname=jdbc/app,host=localhost,path=/shop.
	 */
	public ObjectName preRegister(MBeanServer server, ObjectName name)
			throws Exception {
		// Only the first call registers; later calls just return the name.
		if ( oname == null )  {
			mserver = server;
			StringBuilder on = new StringBuilder("tcServer:type=Serviceability");
			on.append(",name=DiagnosticsDataSource,jndiname=");
			// If the given name has no name key, StringBuilder appends the text null here.
			on.append(name.getKeyProperty("name"));
            String dsHost = name.getKeyProperty("host");
            // The host and path keys are copied only when present, so a name without them yields
            // an extra name without them too.
            if (dsHost != null) {
                on.append(",host=").append(dsHost);
            }
            String dsPath = name.getKeyProperty("path");
            if (dsPath != null) {
                on.append(",path=").append(dsPath);
            }
			
			// Assigned before registerComponent runs, so any nested preRegister call during that
			// registration sees it set and skips.
			this.oname = new ObjectName(on.toString());
			Registry.getRegistry(null,null).registerComponent(this, oname, null);
		}
		return name;
	}
	
	/**
	 * From here on, configuration getters and setters forward to the wrapped pool and touch
	 * neither the diagnostics object nor the JMX names.
	 */
	public int getAbandonWhenPercentageFull() {
		return ds.getAbandonWhenPercentageFull();
	}

	public boolean getCommitOnReturn() {
		return ds.getCommitOnReturn();
	}

	public String getConnectionProperties() {
		return ds.getConnectionProperties();
	}

	public Object getDataSource() {
		return ds.getDataSource();
	}

	public String getDataSourceJNDI() {
		return ds.getDataSourceJNDI();
	}

	public Properties getDbProperties() {
		return ds.getDbProperties();
	}

	/**
	 * getDefaultAutoCommit and isDefaultAutoCommit both forward to the wrapped pool.
	 */
	public Boolean getDefaultAutoCommit() {
		return ds.getDefaultAutoCommit();
	}

	public String getDefaultCatalog() {
		return ds.getDefaultCatalog();
	}

	/**
	 * Forwards to isDefaultReadOnly, so it always returns the same value as isDefaultReadOnly
	 * below.
	 */
	public Boolean getDefaultReadOnly() {
		return ds.isDefaultReadOnly();
	}

	public int getDefaultTransactionIsolation() {
		return ds.getDefaultTransactionIsolation();
	}

	public String getDriverClassName() {
		return ds.getDriverClassName();
	}

	public int getInitialSize() {
		return ds.getInitialSize();
	}

	public String getInitSQL() {
		return ds.getInitSQL();
	}

	public String getJdbcInterceptors() {
		return ds.getJdbcInterceptors();
	}

	public PoolProperties.InterceptorDefinition[] getJdbcInterceptorsAsArray() {
		return ds.getJdbcInterceptorsAsArray();
	}

	public int getMaxActive() {
		return ds.getMaxActive();
	}

	public long getMaxAge() {
		return ds.getMaxAge();
	}

	public int getMaxIdle() {
		return ds.getMaxIdle();
	}

	public int getMaxWait() {
		return ds.getMaxWait();
	}

	public int getMinEvictableIdleTimeMillis() {
		return ds.getMinEvictableIdleTimeMillis();
	}

	public int getMinIdle() {
		return ds.getMinIdle();
	}

	public String getName() {
		return ds.getName();
	}

	public int getNumTestsPerEvictionRun() {
		return ds.getNumTestsPerEvictionRun();
	}

	public String getPassword() {
		return ds.getPassword();
	}

	public int getRemoveAbandonedTimeout() {
		return ds.getRemoveAbandonedTimeout();
	}

	public boolean getRollbackOnReturn() {
		return ds.getRollbackOnReturn();
	}

	public int getSuspectTimeout() {
		return ds.getSuspectTimeout();
	}

	public int getTimeBetweenEvictionRunsMillis() {
		return ds.getTimeBetweenEvictionRunsMillis();
	}

	public String getUrl() {
		return ds.getUrl();
	}

	public boolean getUseLock() {
		return ds.getUseLock();
	}

	public String getUsername() {
		return ds.getUsername();
	}

	public long getValidationInterval() {
		return ds.getValidationInterval();
	}

	public String getValidationQuery() {
		return ds.getValidationQuery();
	}

	public boolean isAccessToUnderlyingConnectionAllowed() {
		return ds.isAccessToUnderlyingConnectionAllowed();
	}

	public Boolean isDefaultAutoCommit() {
		return ds.isDefaultAutoCommit();
	}

	public Boolean isDefaultReadOnly() {
		return ds.isDefaultReadOnly();
	}

	public boolean isFairQueue() {
		return ds.isFairQueue();
	}

	public boolean isJmxEnabled() {
		return ds.isJmxEnabled();
	}

	public boolean isLogAbandoned() {
		return ds.isLogAbandoned();
	}

	public boolean isPoolSweeperEnabled() {
		return ds.isPoolSweeperEnabled();
	}

	public boolean isRemoveAbandoned() {
		return ds.isRemoveAbandoned();
	}

	public boolean isTestOnBorrow() {
		return ds.isTestOnBorrow();
	}

	public boolean isTestOnConnect() {
		return ds.isTestOnConnect();
	}

	public boolean isTestOnReturn() {
		return ds.isTestOnReturn();
	}

	public boolean isTestWhileIdle() {
		return ds.isTestWhileIdle();
	}

	public boolean isUseEquals() {
		return ds.isUseEquals();
	}

	/**
	 * Setters write straight into the wrapped pool; the wrapper keeps no copy of any setting.
	 */
	public void setAbandonWhenPercentageFull(int percentage) {
		ds.setAbandonWhenPercentageFull(percentage);
	}

	public void setAccessToUnderlyingConnectionAllowed(
			boolean accessToUnderlyingConnectionAllowed) {
		ds.setAccessToUnderlyingConnectionAllowed(accessToUnderlyingConnectionAllowed);
	}

	public void setCommitOnReturn(boolean commitOnReturn) {
		ds.setCommitOnReturn(commitOnReturn);
	}

	public void setConnectionProperties(String connectionProperties) {
		ds.setConnectionProperties(connectionProperties);
	}

	public void setDataSource(Object datasource) {
		ds.setDataSource(datasource);
	}

	public void setDataSourceJNDI(String jndiDS) {
		ds.setDataSourceJNDI(jndiDS);
	}

	public void setDbProperties(Properties dbProperties) {
		ds.setDbProperties(dbProperties);
	}

	public void setDefaultAutoCommit(Boolean defaultAutoCommit) {
		ds.setDefaultAutoCommit(defaultAutoCommit);
	}

	public void setDefaultCatalog(String defaultCatalog) {
		ds.setDefaultCatalog(defaultCatalog);
	}

	public void setDefaultReadOnly(Boolean defaultReadOnly) {
		ds.setDefaultReadOnly(defaultReadOnly);
	}

	public void setDefaultTransactionIsolation(int defaultTransactionIsolation) {
		ds.setDefaultTransactionIsolation(defaultTransactionIsolation);
	}

	public void setDriverClassName(String driverClassName) {
		ds.setDriverClassName(driverClassName);
	}

	public void setFairQueue(boolean fairQueue) {
		ds.setFairQueue(fairQueue);
	}

	public void setInitialSize(int initialSize) {
		ds.setInitialSize(initialSize);
	}

	public void setInitSQL(String initSQL) {
		ds.setInitSQL(initSQL);
	}

	public void setJdbcInterceptors(String jdbcInterceptors) {
		ds.setJdbcInterceptors(jdbcInterceptors);
	}

	public void setJmxEnabled(boolean jmxEnabled) {
		ds.setJmxEnabled(jmxEnabled);
	}

	public void setLogAbandoned(boolean logAbandoned) {
		ds.setLogAbandoned(logAbandoned);
	}

	public void setMaxActive(int maxActive) {
		ds.setMaxActive(maxActive);
	}

	public void setMaxAge(long maxAge) {
		ds.setMaxAge(maxAge);
	}

	public void setMaxIdle(int maxIdle) {
		ds.setMaxIdle(maxIdle);
	}

	public void setMaxWait(int maxWait) {
		ds.setMaxWait(maxWait);
	}

	public void setMinEvictableIdleTimeMillis(int minEvictableIdleTimeMillis) {
		ds.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
	}

	public void setMinIdle(int minIdle) {
		ds.setMinIdle(minIdle);
	}

	public void setName(String name) {
		ds.setName(name);
	}

	public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
		ds.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
	}

	public void setPassword(String password) {
		ds.setPassword(password);
	}

	public void setRemoveAbandoned(boolean removeAbandoned) {
		ds.setRemoveAbandoned(removeAbandoned);
	}

	public void setRemoveAbandonedTimeout(int removeAbandonedTimeout) {
		ds.setRemoveAbandonedTimeout(removeAbandonedTimeout);
	}

	public void setRollbackOnReturn(boolean rollbackOnReturn) {
		ds.setRollbackOnReturn(rollbackOnReturn);
	}

	public void setSuspectTimeout(int seconds) {
		ds.setSuspectTimeout(seconds);
	}

	public void setTestOnBorrow(boolean testOnBorrow) {
		ds.setTestOnBorrow(testOnBorrow);
	}

	public void setTestOnConnect(boolean testOnConnect) {
		ds.setTestOnConnect(testOnConnect);
	}

	public void setTestOnReturn(boolean testOnReturn) {
		ds.setTestOnReturn(testOnReturn);
	}

	public void setTestWhileIdle(boolean testWhileIdle) {
		ds.setTestWhileIdle(testWhileIdle);
	}

	public void setTimeBetweenEvictionRunsMillis(int timeBetweenEvictionRunsMillis) {
		ds.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
	}

	public void setUrl(String url) {
		ds.setUrl(url);
	}

	public void setUseEquals(boolean useEquals) {
		ds.setUseEquals(useEquals);
	}

	public void setUseLock(boolean useLock) {
		ds.setUseLock(useLock);
	}

	public void setUsername(String username) {
		ds.setUsername(username);
	}

	public void setValidationInterval(long validationInterval) {
		ds.setValidationInterval(validationInterval);
	}

	public void setValidationQuery(String validationQuery) {
		ds.setValidationQuery(validationQuery);
	}

	public String getValidatorClassName() {
	    return ds.getValidatorClassName();
	}

	public void setValidatorClassName(String className) {
	    ds.setValidatorClassName(className);
	}

	/**
	 * The validator can be set either by class name or as an instance; both paths go to the
	 * wrapped pool.
	 */
	public Validator getValidator() {
	    return ds.getValidator();
	}

	public void setValidator(Validator validator) {
	    ds.setValidator(validator);
	}

	public boolean isAlternateUsernameAllowed() {
		return ds.isAlternateUsernameAllowed();
	}

	public void setAlternateUsernameAllowed(boolean alternateUsernameAllowed) {
		ds.setAlternateUsernameAllowed(alternateUsernameAllowed);
	}

	/**
	 * The active, idle and size counts are read from the wrapped pool at each call, so every call
	 * sees its current state.
	 */
	public int getActive() {
		return ds.getActive();
	}

	public int getNumActive() {
		return ds.getNumActive();
	}

	public int getIdle() {
		return ds.getIdle();
	}

	public int getNumIdle() {
		return ds.getNumIdle();
	}

	public int getSize() {
		return ds.getSize();
	}

	/**
	 * These run the pool's idle and abandoned-connection checks on demand, separately from any
	 * schedule the pool keeps itself.
	 */
	public void checkIdle() {
		ds.checkIdle();
	}

	public void testIdle() {
		ds.testIdle();
	}

	public void checkAbandoned() {
		ds.checkAbandoned();
	}
}
