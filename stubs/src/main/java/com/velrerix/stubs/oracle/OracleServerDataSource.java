/*
 * Stand-in for an Oracle Database server, which can't be had here. It is ojdbc's real OracleDataSource
 * whose connections never reach a server: like a pool of one, it hands back the same physical
 * connection, which keeps the session state that the project's code drives (proxy sessions, user
 * name, auto-commit, read-only, isolation, catalog). Any other call is not supported.
 */
package com.velrerix.stubs.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;

public class OracleServerDataSource extends OracleDataSource {

    private static final long serialVersionUID = 1L;

    private transient OracleConnection connection;

    public OracleServerDataSource() throws SQLException {
        super();
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(getUser(), null);
    }

    @Override
    public synchronized Connection getConnection(String user, String password) throws SQLException {
        if (connection == null) {
            connection = (OracleConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { OracleConnection.class }, new Session(user));
        }
        ((Session) Proxy.getInvocationHandler(connection)).closed = false;
        return connection;
    }

    /**
     * The state of the one physical connection.
     */
    static class Session implements InvocationHandler {

        private final String user;
        private String proxyUser;
        private boolean closed;
        private boolean autoCommit = true;
        private boolean readOnly;
        private int isolation = Connection.TRANSACTION_READ_COMMITTED;
        private String catalog;

        Session(String user) {
            this.user = user;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if ("equals".equals(name)) {
                return proxy == args[0];
            } else if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            } else if ("toString".equals(name)) {
                return "OracleServerDataSource connection[user=" + user + "; proxy=" + proxyUser + "]";
            } else if ("isClosed".equals(name)) {
                return closed;
            } else if ("close".equals(name)) {
                if (args != null && ((Integer) args[0]).intValue() == OracleConnection.PROXY_SESSION) {
                    proxyUser = null;
                } else {
                    closed = true;
                }
                return null;
            }
            if (closed) {
                throw new SQLException("Connection is closed");
            }
            if ("openProxySession".equals(name)) {
                Properties props = (Properties) args[1];
                if (((Integer) args[0]).intValue() != OracleConnection.PROXYTYPE_USER_NAME
                        || props.getProperty(OracleConnection.PROXY_USER_NAME) == null) {
                    throw new SQLException("A proxy session needs a user name");
                }
                if (proxyUser != null) {
                    throw new SQLException("A proxy session for " + proxyUser + " is already open");
                }
                proxyUser = props.getProperty(OracleConnection.PROXY_USER_NAME);
                return null;
            } else if ("isProxySession".equals(name)) {
                return proxyUser != null;
            } else if ("getUserName".equals(name)) {
                return proxyUser != null ? proxyUser : user;
            } else if ("setAutoCommit".equals(name)) {
                autoCommit = (Boolean) args[0];
                return null;
            } else if ("getAutoCommit".equals(name)) {
                return autoCommit;
            } else if ("setReadOnly".equals(name)) {
                readOnly = (Boolean) args[0];
                return null;
            } else if ("isReadOnly".equals(name)) {
                return readOnly;
            } else if ("setTransactionIsolation".equals(name)) {
                int level = (Integer) args[0];
                // an Oracle server knows these two levels only
                if (level != Connection.TRANSACTION_READ_COMMITTED && level != Connection.TRANSACTION_SERIALIZABLE) {
                    throw new SQLException("Unsupported transaction isolation level: " + level);
                }
                isolation = level;
                return null;
            } else if ("getTransactionIsolation".equals(name)) {
                return isolation;
            } else if ("setCatalog".equals(name)) {
                catalog = (String) args[0];
                return null;
            } else if ("getCatalog".equals(name)) {
                return catalog;
            }
            throw new SQLFeatureNotSupportedException(name + " is not supported without an Oracle server");
        }
    }

}
