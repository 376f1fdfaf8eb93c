/*
 * Wraps a target CommonDataSource so that each of its methods is forwarded to the target between
 * StopWatch.start and StopWatch.stop. The target is either passed to the constructor or resolved
 * later from a JNDI name through getTargetCommonDataSource, which subclasses also use to reach
 * their own interface. StopWatch.stop sits in a finally block, so it runs whether the target
 * returns or throws.
 */
package com.quavara.perfjdbc.sql;

import com.quavara.perfjdbc.PerfProxy;
import com.quavara.perfjdbc.StopWatch;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.CommonDataSource;

public abstract class PerfCommonDataSource
    implements CommonDataSource, PerfProxy {

    /**
     * Set by the constructor or filled in on first use by the JNDI lookup; once it is non-null it
     * is never looked up again.
     */
    private CommonDataSource targetDataSource;

    /**
     * Read only while targetDataSource is still null, so with the no-argument constructor it must
     * be set before the first forwarded call; changing it after the lookup has no effect.
     */
    private String targetJndi;

    public PerfCommonDataSource() {
    }

    public PerfCommonDataSource(CommonDataSource targetDataSource) {
        this.targetDataSource = targetDataSource;
    }

    public PerfCommonDataSource(String targetJndi) {
        this.targetJndi = targetJndi;
    }

    @Override
    public PrintWriter getLogWriter()
        throws SQLException {

        StopWatch.start();
        try {
            return getTargetCommonDataSource().getLogWriter();
        }
        finally {
            StopWatch.stop();
        }
    }

    @Override
    public void setLogWriter(PrintWriter out)
        throws SQLException {

        StopWatch.start();
        try {
            getTargetCommonDataSource().setLogWriter(out);
        }
        finally {
            StopWatch.stop();
        }
    }

    @Override
    public int getLoginTimeout()
        throws SQLException {

        StopWatch.start();
        try {
            return getTargetCommonDataSource().getLoginTimeout();
        }
        finally {
            StopWatch.stop();
        }
    }

    @Override
    public void setLoginTimeout(int seconds)
        throws SQLException {

        StopWatch.start();
        try {
            getTargetCommonDataSource().setLoginTimeout(seconds);
        }
        finally {
            StopWatch.stop();
        }
    }

    @Override
    public Logger getParentLogger()
        throws SQLFeatureNotSupportedException {

        StopWatch.start();
        try {
            return getTargetCommonDataSource().getParentLogger();
        }
        finally {
            StopWatch.stop();
        }
    }

    public String getTargetJndi() {
        return targetJndi;
    }

    public void setTargetJndi(String targetJndi) {
        this.targetJndi = targetJndi;
    }

    /**
     * Resolves the target lazily: the first call with no target looks up targetJndi in a new
     * InitialContext and caches the result, and later calls return the cached object. A
     * NamingException becomes an unchecked RuntimeException, so the callers keep their
     * SQLException-only signatures.
     */
    protected final CommonDataSource getTargetCommonDataSource() {
        if (targetDataSource == null) {
            try {
                InitialContext initialContext = new InitialContext();
                targetDataSource = (CommonDataSource) initialContext.lookup(targetJndi);
            }
            catch (NamingException e) {
                throw new RuntimeException(e);
            }
        }

        return targetDataSource;
    }

}
