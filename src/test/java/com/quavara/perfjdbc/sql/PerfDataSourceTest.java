/*
 * Exercises the DataSource wrappers over H2's JdbcDataSource: PerfDataSource given a target object
 * or a JNDI name, PerfConnectionPoolDataSource and PerfXADataSource. Each test gets a connection
 * through a wrapper and passes it to assertWorks, which closes it after checking that the
 * connection and its result set are PerfProxy instances and that a query returns the right value.
 * The tests also cover unwrap, the login timeout reaching the target, a failed JNDI lookup, and an
 * XA resource returned without a proxy.
 */
package com.quavara.perfjdbc.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavara.perfjdbc.PerfProxy;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.jdbcx.JdbcXAConnection;
import org.junit.jupiter.api.Test;

class PerfDataSourceTest {

    /**
     * Each name gives a separate in-memory H2 database, so the tests do not share state.
     */
    private static JdbcDataSource h2(String name) {
        JdbcDataSource target = new JdbcDataSource();
        target.setURL("jdbc:h2:mem:" + name);
        target.setUser("sa");
        return target;
    }

    /** Checks that the connection is a PerfProxy that runs SQL on the target database. */
    private static void assertWorks(Connection connection) throws SQLException {
        // The try closes the connection handed in, so callers need not close it themselves.
        try (Connection c = connection) {
            assertInstanceOf(PerfProxy.class, c);
            ResultSet resultSet = c.createStatement().executeQuery("SELECT 6 * 7");
            assertInstanceOf(PerfProxy.class, resultSet);
            assertTrue(resultSet.next());
            // SELECT 6 * 7 must yield 42 in column 1.
            assertEquals(42, resultSet.getInt(1));
        }
    }

    @Test
    void dataSourceAroundTarget() throws SQLException {
        JdbcDataSource target = h2("target");
        PerfDataSource dataSource = new PerfDataSource(target);
        assertWorks(dataSource.getConnection());
        // The explicit user "sa" with an empty password matches the user set on the target.
        assertWorks(dataSource.getConnection("sa", ""));

        // unwrap returns the target object itself, not a proxy around it.
        assertSame(target, dataSource.unwrap(JdbcDataSource.class));
        assertTrue(dataSource.isWrapperFor(JdbcDataSource.class));
        // The timeout set on the wrapper must show up on the target, and the wrapper reports the
        // same 7.
        dataSource.setLoginTimeout(7);
        assertEquals(7, target.getLoginTimeout());
        assertEquals(7, dataSource.getLoginTimeout());
    }

    @Test
    void dataSourceByJndiName() throws SQLException, NamingException {
        // rebind replaces any earlier binding under jdbc/perf, so repeated runs in one JVM do not
        // fail on an existing name.
        new InitialContext().rebind("jdbc/perf", h2("jndi"));
        assertWorks(new PerfDataSource("jdbc/perf").getConnection());
        PerfDataSource dataSource = new PerfDataSource();
        dataSource.setTargetJndi("jdbc/perf");
        assertWorks(dataSource.getConnection());

        // An unbound name surfaces as a RuntimeException whose cause is the NameNotFoundException.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new PerfDataSource("jdbc/unbound").getConnection());
        assertInstanceOf(NameNotFoundException.class, e.getCause());
    }

    @Test
    void pooledConnection() throws SQLException {
        PooledConnection pooled = new PerfConnectionPoolDataSource(h2("pooled")).getPooledConnection();
        // The pooled connection is itself a proxy, and so is each connection it hands out.
        assertInstanceOf(PerfProxy.class, pooled);
        assertWorks(pooled.getConnection());
        pooled.close();
    }

    @Test
    void xaConnection() throws SQLException {
        XAConnection xa = new PerfXADataSource(h2("xa")).getXAConnection();
        assertInstanceOf(PerfProxy.class, xa);
        assertWorks(xa.getConnection());
        // The XA resource is H2's own connection object, not a PerfProxy.
        assertEquals(JdbcXAConnection.class, xa.getXAResource().getClass());
        xa.close();
    }
}
