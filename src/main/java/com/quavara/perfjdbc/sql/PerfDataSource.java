/*
 * Wraps a DataSource so that each getConnection call runs between StopWatch.start and
 * StopWatch.stop, and the Connection it gets is returned through PerfProxyFactory.createProxy. The
 * target is resolved by the base class, either by instance or by JNDI name.
 */
package com.quavara.perfjdbc.sql;

import com.quavara.perfjdbc.PerfProxy;
import com.quavara.perfjdbc.PerfProxyFactory;
import com.quavara.perfjdbc.StopWatch;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class PerfDataSource
    extends PerfCommonDataSource
    implements DataSource, PerfProxy {

    public PerfDataSource() {
    }

    public PerfDataSource(DataSource targetDataSource) {
        super(targetDataSource);
    }

    public PerfDataSource(String targetJndi) {
        super(targetJndi);
    }

    @Override
    public <T> T unwrap(Class<T> iface)
        throws SQLException {

        // Not bracketed by StopWatch; unwrap and isWrapperFor ask the target, so they answer for
        // the target's wrapped types, not for this wrapper.
        return getTargetDataSource().unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface)
        throws SQLException {

        return getTargetDataSource().isWrapperFor(iface);
    }

    @Override
    public Connection getConnection()
        throws SQLException {

        StopWatch.start();
        try {
            return PerfProxyFactory.createProxy(
                Connection.class,
                getTargetDataSource().getConnection());
        }
        finally {
            StopWatch.stop();
        }
    }

    @Override
    public Connection getConnection(String username, String password)
        throws SQLException {

        StopWatch.start();
        try {
            return PerfProxyFactory.createProxy(
                Connection.class,
                getTargetDataSource().getConnection(username, password));
        }
        finally {
            StopWatch.stop();
        }
    }

    /**
     * The cast fails with ClassCastException when the resolved target is not a DataSource.
     */
    protected final DataSource getTargetDataSource() {
        return (DataSource)getTargetCommonDataSource();
    }

}
