/*
 * Times the two pooled-connection factory calls of a ConnectionPoolDataSource and returns each
 * PooledConnection through PerfProxyFactory.createProxy under the PooledConnection interface. The
 * target comes from the base class, either passed in or looked up by JNDI name.
 */
package com.quavara.perfjdbc.sql;

import com.quavara.perfjdbc.PerfProxy;
import com.quavara.perfjdbc.PerfProxyFactory;
import com.quavara.perfjdbc.StopWatch;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class PerfConnectionPoolDataSource
    extends PerfCommonDataSource
    implements ConnectionPoolDataSource, PerfProxy {

    public PerfConnectionPoolDataSource() {
    }

    public PerfConnectionPoolDataSource(ConnectionPoolDataSource targetDataSource) {
        super(targetDataSource);
    }

    public PerfConnectionPoolDataSource(String targetJndi) {
        super(targetJndi);
    }

    @Override
    public PooledConnection getPooledConnection()
        throws SQLException {

        // The bracketed span covers both the target call and the createProxy call, because both
        // run inside the try.
        StopWatch.start();
        try {
            return PerfProxyFactory.createProxy(
                PooledConnection.class,
                getTargetConnectionPoolDataSource().getPooledConnection());
        }
        finally {
            StopWatch.stop();
        }
    }

    @Override
    public PooledConnection getPooledConnection(String user, String password)
        throws SQLException {

        StopWatch.start();
        try {
            return PerfProxyFactory.createProxy(
                PooledConnection.class,
                getTargetConnectionPoolDataSource().getPooledConnection(user, password));
        }
        finally {
            StopWatch.stop();
        }
    }

    /**
     * Casts the shared target, so an object of another type bound under the JNDI name fails here
     * with ClassCastException on first use.
     */
    protected final ConnectionPoolDataSource getTargetConnectionPoolDataSource() {
        return (ConnectionPoolDataSource)getTargetCommonDataSource();
    }
}
