/*
 * Wraps a Tomcat JDBC pool so that each connection borrow is timed and reported to the diagnostics
 * object that ThreadDiagnosticsValve.diagnostics holds for the current thread, if there is one.
 * Every other data source, configuration and pool-state method passes straight through to the
 * wrapped pool, so callers can configure and query the pool through this object as if it were the
 * pool itself. When the pool has JMX enabled, MBean registration of this object also registers it
 * a second time under a tcServer Serviceability name. That name is built from the name, host and
 * path keys of the incoming name, and postDeregister removes it again. The wrapped pool is set
 * once in the constructor and is never replaced.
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
	 * The pool that every method here delegates to. The constructor does not check it, so it must
	 * be non-null or every call fails with a NullPointerException.
	 */
	private org.apache.tomcat.jdbc.pool.DataSource ds = null;
	/**
	 * The second JMX name under which this object is registered through the Tomcat modeler
	 * Registry. It stays null until preRegister runs the JMX branch, and postDeregister sets it
	 * back to null.
	 */
	private ObjectName oname = null;
	/**
	 * Set to the server passed to preRegister, but only when the JMX branch runs.
	 */
	protected MBeanServer mserver = null;
	
    /**
     * Stores the given pool as is, so configuration changes made through this wrapper and through
     * the pool object act on the same state.
     */
    public DataSource(org.apache.tomcat.jdbc.pool.DataSource ds) {
    	this.ds = ds;
    }
    
    /**
     * Returns null when nothing is bound, and getConnection then skips reporting.
     */
    public ThreadDiagnostics getDiagnostics() {
    	return ThreadDiagnosticsValve.diagnostics.get();
    }
    
    /**
     * Gives the same value as getName.
     */
    public String getPoolName() {
    	return ds.getName();
    }
    
    @Override
    public Connection getConnection() throws SQLException {
        // Looked up once before the borrow, so the finally block reports to the object that was
        // present when the wait began.
        ThreadDiagnostics diagnostics = getDiagnostics();
        // Stays true unless an SQLException escapes the borrow. Other exceptions still reach the
        // finally block and are reported with success true.
        boolean success = true;
        // Elapsed time is measured in milliseconds from the wall clock. A borrow that starts at
        // 1000 and fails at 1250 reports (250, false).
        long start = System.currentTimeMillis();
        try {
            return ds.getConnection();
        } catch (SQLException x) {
            success = false;
            // Rethrown unchanged; the finally block still runs and records the failed wait before
            // the exception leaves this method.
            throw x;
        } finally {
            // report the time spent waiting for the connection to the current request's diagnostics
            if (diagnostics != null) { diagnostics.waitedForConnection(System.currentTimeMillis() - start, success); }
        }        
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // Same timing and reporting as the no-argument overload, except that the credentials are
        // passed through to the pool.
        ThreadDiagnostics diagnostics = getDiagnostics();
        boolean success = true;
        long start = System.currentTimeMillis();
        try {
            return ds.getConnection(username, password);
        } catch (SQLException x) {
            success = false;
            throw x;
        } finally {
            if (diagnostics != null) { diagnostics.waitedForConnection(System.currentTimeMillis() - start, success); }
        }        
    }
    
    /**
     * The login timeout and log writer belong to the pool; this wrapper keeps no copy of either.
     */
    @Override
    public int getLoginTimeout() throws SQLException {
        return ds.getLoginTimeout();
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return ds.getLogWriter();
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        ds.setLoginTimeout(seconds);
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        ds.setLogWriter(out);
    }

    /**
     * Both isWrapperFor and unwrap are answered by the pool, so they describe what the pool wraps,
     * not this wrapper class.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return ds.isWrapperFor(iface);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return ds.unwrap(iface);
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return ds.getParentLogger();
    }
    
	/**
	 * Reads the pool's current JMX setting, not the one that was in effect when preRegister ran.
	 */
	@Override
	public void postDeregister() {
		// forget the name first: unregistering it deregisters this object again
		ObjectName registered = oname;
		oname = null;
		if (isJmxEnabled() && registered != null) {
			Registry.getRegistry(null, null).unregisterComponent(registered);
		}
	}
	/**
	 * Empty: all registration work happens in preRegister, and all cleanup happens in
	 * postDeregister.
	 */
	@Override
	public void postRegister(Boolean registrationDone) {
	}
	/**
	 * Empty: the second name is removed only after the caller's deregistration has completed.
	 */
	@Override
	public void preDeregister() throws Exception {
	}
	/**
	 * Returns the incoming name unchanged, so the server registers this object under the caller's
	 * name, and the extra registration happens as a side effect. The extra step is skipped when
	 * JMX is off or when oname is already set.
	 */
	@Override
	public ObjectName preRegister(MBeanServer server, ObjectName name)
			throws Exception {
		if (isJmxEnabled() && oname==null) {
			mserver = server;
			// For an incoming name with name=jdbc/Test, host=localhost and path=/app, the result
			// is
			// tcServer:type=Serviceability,name=DiagnosticsDataSource,jndiname=jdbc/Test,host=localhost,path=/app.
			// A missing name key is appended as the text null.
			StringBuilder on = new StringBuilder("tcServer:type=Serviceability");
			on.append(",name=DiagnosticsDataSource,jndiname=");
			on.append(name.getKeyProperty("name"));
			String dsHost = name.getKeyProperty("host");
	        // The host and path keys are optional, and each one is left out entirely when absent.
	        if (dsHost != null) {
	            on.append(",host=");
	            on.append(dsHost);
	        }
	        String dsPath = name.getKeyProperty("path");
	        if (dsPath != null) {
	            on.append(",path=");
	            on.append(dsPath);
	        }
			// Assigned before registerComponent because that call registers this same object and
			// enters preRegister again. The non-null oname makes the nested call skip this block.
			// A malformed name throws here and aborts the registration.
			oname = new ObjectName(on.toString());
			Registry.getRegistry(null, null).registerComponent(this, oname, null);
		}
		return name;
	}

	/**
	 * From here on, each PoolConfiguration method passes straight to the pool with no added logic,
	 * so defaults, validation and when a change takes effect are all the pool's own behaviour.
	 */
	@Override
	public int getAbandonWhenPercentageFull() {
		return ds.getAbandonWhenPercentageFull();
	}

	@Override
	public boolean getCommitOnReturn() {
		return ds.getCommitOnReturn();
	}

	@Override
	public String getConnectionProperties() {
		return ds.getConnectionProperties();
	}

	@Override
	public Object getDataSource() {
		return ds.getDataSource();
	}

	@Override
	public String getDataSourceJNDI() {
		return ds.getDataSourceJNDI();
	}

	@Override
	public Properties getDbProperties() {
		return ds.getDbProperties();
	}

	@Override
	public Boolean getDefaultAutoCommit() {
		return ds.getDefaultAutoCommit();
	}

	@Override
	public String getDefaultCatalog() {
		return ds.getDefaultCatalog();
	}

	/**
	 * Delegates to isDefaultReadOnly, so it always agrees with isDefaultReadOnly below.
	 */
	@Override
	public Boolean getDefaultReadOnly() {
		return ds.isDefaultReadOnly();
	}

	@Override
	public int getDefaultTransactionIsolation() {
		return ds.getDefaultTransactionIsolation();
	}

	@Override
	public String getDriverClassName() {
		return ds.getDriverClassName();
	}

	@Override
	public int getInitialSize() {
		return ds.getInitialSize();
	}

	@Override
	public String getInitSQL() {
		return ds.getInitSQL();
	}

	@Override
	public String getJdbcInterceptors() {
		return ds.getJdbcInterceptors();
	}

	@Override
	public PoolProperties.InterceptorDefinition[] getJdbcInterceptorsAsArray() {
		return ds.getJdbcInterceptorsAsArray();
	}

	@Override
	public boolean getLogValidationErrors() {
		return ds.getLogValidationErrors();
	}

	@Override
	public int getMaxActive() {
		return ds.getMaxActive();
	}

	@Override
	public long getMaxAge() {
		return ds.getMaxAge();
	}

	@Override
	public int getMaxIdle() {
		return ds.getMaxIdle();
	}

	@Override
	public int getMaxWait() {
		return ds.getMaxWait();
	}

	@Override
	public int getMinEvictableIdleTimeMillis() {
		return ds.getMinEvictableIdleTimeMillis();
	}

	@Override
	public int getMinIdle() {
		return ds.getMinIdle();
	}

	/**
	 * Also backs getPoolName.
	 */
	@Override
	public String getName() {
		return ds.getName();
	}

	@Override
	public int getNumTestsPerEvictionRun() {
		return ds.getNumTestsPerEvictionRun();
	}

	@Override
	public String getPassword() {
		return ds.getPassword();
	}

	@Override
	public boolean getPropagateInterruptState() {
		return ds.getPropagateInterruptState();
	}

	@Override
	public int getRemoveAbandonedTimeout() {
		return ds.getRemoveAbandonedTimeout();
	}

	@Override
	public boolean getRollbackOnReturn() {
		return ds.getRollbackOnReturn();
	}

	@Override
	public int getSuspectTimeout() {
		return ds.getSuspectTimeout();
	}

	@Override
	public int getTimeBetweenEvictionRunsMillis() {
		return ds.getTimeBetweenEvictionRunsMillis();
	}

	@Override
	public String getUrl() {
		return ds.getUrl();
	}

	@Override
	public boolean getUseDisposableConnectionFacade() {
		return ds.getUseDisposableConnectionFacade();
	}

	@Override
	public boolean getUseLock() {
		return ds.getUseLock();
	}

	@Override
	public String getUsername() {
		return ds.getUsername();
	}

	@Override
	public long getValidationInterval() {
		return ds.getValidationInterval();
	}

	@Override
	public String getValidationQuery() {
		return ds.getValidationQuery();
	}

	@Override
	public boolean isAccessToUnderlyingConnectionAllowed() {
		return ds.isAccessToUnderlyingConnectionAllowed();
	}

	@Override
	public Boolean isDefaultAutoCommit() {
		return ds.isDefaultAutoCommit();
	}

	@Override
	public Boolean isDefaultReadOnly() {
		return ds.isDefaultReadOnly();
	}

	@Override
	public boolean isFairQueue() {
		return ds.isFairQueue();
	}

	/**
	 * Decides whether preRegister adds the second name and whether postDeregister removes it.
	 */
	@Override
	public boolean isJmxEnabled() {
		return ds.isJmxEnabled();
	}

	@Override
	public boolean isLogAbandoned() {
		return ds.isLogAbandoned();
	}

	@Override
	public boolean isPoolSweeperEnabled() {
		return ds.isPoolSweeperEnabled();
	}

	@Override
	public boolean isRemoveAbandoned() {
		return ds.isRemoveAbandoned();
	}

	@Override
	public boolean isTestOnBorrow() {
		return ds.isTestOnBorrow();
	}

	@Override
	public boolean isTestOnConnect() {
		return ds.isTestOnConnect();
	}

	@Override
	public boolean isTestOnReturn() {
		return ds.isTestOnReturn();
	}

	@Override
	public boolean isTestWhileIdle() {
		return ds.isTestWhileIdle();
	}

	@Override
	public boolean isUseEquals() {
		return ds.isUseEquals();
	}

	/**
	 * Setters write to the shared pool directly; this wrapper keeps no copy of any setting.
	 */
	@Override
	public void setAbandonWhenPercentageFull(int percentage) {
		ds.setAbandonWhenPercentageFull(percentage);
	}

	@Override
	public void setAccessToUnderlyingConnectionAllowed(
			boolean accessToUnderlyingConnectionAllowed) {
		ds.setAccessToUnderlyingConnectionAllowed(accessToUnderlyingConnectionAllowed);
	}

	@Override
	public void setCommitOnReturn(boolean commitOnReturn) {
		ds.setCommitOnReturn(commitOnReturn);
	}

	@Override
	public void setConnectionProperties(String connectionProperties) {
		ds.setConnectionProperties(connectionProperties);
	}

	@Override
	public void setDataSource(Object datasource) {
		ds.setDataSource(datasource);
	}

	@Override
	public void setDataSourceJNDI(String jndiDS) {
		ds.setDataSourceJNDI(jndiDS);
	}

	@Override
	public void setDbProperties(Properties dbProperties) {
		ds.setDbProperties(dbProperties);
	}

	@Override
	public void setDefaultAutoCommit(Boolean defaultAutoCommit) {
		ds.setDefaultAutoCommit(defaultAutoCommit);
	}

	@Override
	public void setDefaultCatalog(String defaultCatalog) {
		ds.setDefaultCatalog(defaultCatalog);
	}

	@Override
	public void setDefaultReadOnly(Boolean defaultReadOnly) {
		ds.setDefaultReadOnly(defaultReadOnly);
	}

	@Override
	public void setDefaultTransactionIsolation(int defaultTransactionIsolation) {
		ds.setDefaultTransactionIsolation(defaultTransactionIsolation);
	}

	@Override
	public void setDriverClassName(String driverClassName) {
		ds.setDriverClassName(driverClassName);
	}

	@Override
	public void setFairQueue(boolean fairQueue) {
		ds.setFairQueue(fairQueue);
	}

	@Override
	public void setInitialSize(int initialSize) {
		ds.setInitialSize(initialSize);
	}

	@Override
	public void setInitSQL(String initSQL) {
		ds.setInitSQL(initSQL);
	}

	@Override
	public void setJdbcInterceptors(String jdbcInterceptors) {
		ds.setJdbcInterceptors(jdbcInterceptors);
	}

	/**
	 * Affects only registrations and deregistrations that happen after the change. A name that is
	 * already registered stays in place until postDeregister runs with JMX enabled.
	 */
	@Override
	public void setJmxEnabled(boolean jmxEnabled) {
		ds.setJmxEnabled(jmxEnabled);
	}

	@Override
	public void setLogAbandoned(boolean logAbandoned) {
		ds.setLogAbandoned(logAbandoned);
	}

	@Override
	public void setLogValidationErrors(boolean logValidationErrors) {
		ds.setLogValidationErrors(logValidationErrors);
	}

	@Override
	public void setMaxActive(int maxActive) {
		ds.setMaxActive(maxActive);
	}

	@Override
	public void setMaxAge(long maxAge) {
		ds.setMaxAge(maxAge);
	}

	@Override
	public void setMaxIdle(int maxIdle) {
		ds.setMaxIdle(maxIdle);
	}

	@Override
	public void setMaxWait(int maxWait) {
		ds.setMaxWait(maxWait);
	}

	@Override
	public void setMinEvictableIdleTimeMillis(int minEvictableIdleTimeMillis) {
		ds.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
	}

	@Override
	public void setMinIdle(int minIdle) {
		ds.setMinIdle(minIdle);
	}

	@Override
	public void setName(String name) {
		ds.setName(name);
	}

	@Override
	public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
		ds.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
	}

	/**
	 * Passed through unchanged, and getPassword returns whatever the pool holds.
	 */
	@Override
	public void setPassword(String password) {
		ds.setPassword(password);
	}

	@Override
	public void setPropagateInterruptState(boolean propagateInterruptState) {
		ds.setPropagateInterruptState(propagateInterruptState);
	}

	@Override
	public void setRemoveAbandoned(boolean removeAbandoned) {
		ds.setRemoveAbandoned(removeAbandoned);
	}

	@Override
	public void setRemoveAbandonedTimeout(int removeAbandonedTimeout) {
		ds.setRemoveAbandonedTimeout(removeAbandonedTimeout);
	}

	@Override
	public void setRollbackOnReturn(boolean rollbackOnReturn) {
		ds.setRollbackOnReturn(rollbackOnReturn);
	}

	@Override
	public void setSuspectTimeout(int seconds) {
		ds.setSuspectTimeout(seconds);
	}

	@Override
	public void setTestOnBorrow(boolean testOnBorrow) {
		ds.setTestOnBorrow(testOnBorrow);
	}

	@Override
	public void setTestOnConnect(boolean testOnConnect) {
		ds.setTestOnConnect(testOnConnect);
	}

	@Override
	public void setTestOnReturn(boolean testOnReturn) {
		ds.setTestOnReturn(testOnReturn);
	}

	@Override
	public void setTestWhileIdle(boolean testWhileIdle) {
		ds.setTestWhileIdle(testWhileIdle);
	}

	@Override
	public void setTimeBetweenEvictionRunsMillis(int timeBetweenEvictionRunsMillis) {
		ds.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
	}

	@Override
	public void setUrl(String url) {
		ds.setUrl(url);
	}

	@Override
	public void setUseDisposableConnectionFacade(
			boolean useDisposableConnectionFacade) {
		ds.setUseDisposableConnectionFacade(useDisposableConnectionFacade);
	}

	@Override
	public void setUseEquals(boolean useEquals) {
		ds.setUseEquals(useEquals);
	}

	@Override
	public void setUseLock(boolean useLock) {
		ds.setUseLock(useLock);
	}

	@Override
	public void setUsername(String username) {
		ds.setUsername(username);
		
	}

	@Override
	public void setValidationInterval(long validationInterval) {
		ds.setValidationInterval(validationInterval);
	}

	@Override
	public void setValidationQuery(String validationQuery) {
		ds.setValidationQuery(validationQuery);
	}

	/**
	 * The validator class name and the validator instance are both held by the pool.
	 */
	@Override
	public String getValidatorClassName() {
		return ds.getValidatorClassName();
	}

	@Override
	public void setValidatorClassName(String className) {
		ds.setValidatorClassName(className);
	}

	@Override
	public Validator getValidator() {
		return ds.getValidator();
	}

	@Override
	public void setValidator(Validator validator) {
		ds.setValidator(validator);
	}

	@Override
	public boolean isAlternateUsernameAllowed() {
		return ds.isAlternateUsernameAllowed();
	}

	@Override
	public void setAlternateUsernameAllowed(boolean alternateUsernameAllowed) {
		ds.setAlternateUsernameAllowed(alternateUsernameAllowed);
	}

	@Override
	public int getValidationQueryTimeout() {
		return ds.getValidationQueryTimeout();
	}

	@Override
	public void setValidationQueryTimeout(int validationQueryTimeout) {
		ds.setValidationQueryTimeout(validationQueryTimeout);
	}

	/**
	 * Passed through like the other settings; its effect on a pool that has already started is up
	 * to the pool.
	 */
	@Override
	public void setIgnoreExceptionOnPreLoad(boolean ignoreExceptionOnPreLoad) {
		ds.setIgnoreExceptionOnPreLoad(ignoreExceptionOnPreLoad);
	}

	@Override
	public boolean isIgnoreExceptionOnPreLoad() {
		return ds.isIgnoreExceptionOnPreLoad();
	}

	/**
	 * These methods are not part of PoolConfiguration. They read live pool counts rather than
	 * configuration.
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
	 * Starts the pool's idle and abandoned-connection checks on demand; none of these calls goes
	 * through the timing in getConnection.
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
