/*
 * Wraps an XADataSource so that both getXAConnection calls run between StopWatch.start and
 * StopWatch.stop and return the XAConnection through PerfProxyFactory.createProxy. The target is
 * resolved by the base class, either by instance or by JNDI name.
 */
package com.quavara.perfjdbc.sql;

import com.quavara.perfjdbc.PerfProxy;
import com.quavara.perfjdbc.PerfProxyFactory;
import com.quavara.perfjdbc.StopWatch;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class PerfXADataSource
    extends PerfCommonDataSource
    implements XADataSource, PerfProxy {

    public PerfXADataSource() {
    }

    public PerfXADataSource(XADataSource targetDataSource) {
        super(targetDataSource);
    }

    public PerfXADataSource(String targetJndi) {
        super(targetJndi);
    }

    @Override
    public XAConnection getXAConnection()
        throws SQLException {

        // Both the target call and createProxy fall inside the bracket, and stop runs even if
        // either throws.
        StopWatch.start();
        try {
            return PerfProxyFactory.createProxy(
                XAConnection.class,
                getTargetXADataSource().getXAConnection());
        }
        finally {
            StopWatch.stop();
        }
    }

    @Override
    public XAConnection getXAConnection(String user, String password)
        throws SQLException {

        StopWatch.start();
        try {
            return PerfProxyFactory.createProxy(
                XAConnection.class,
                getTargetXADataSource().getXAConnection(user, password));
        }
        finally {
            StopWatch.stop();
        }
    }

    /**
     * Casts the shared target, so a JNDI entry of another type fails here with ClassCastException
     * on first use.
     */
    protected final XADataSource getTargetXADataSource() {
        return (XADataSource) getTargetCommonDataSource();
    }

}
