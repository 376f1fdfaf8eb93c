/*
 * Tests PerfDriver, which delegates to a target driver named inside a URL built by constructUrl.
 * Connections, statements, prepared statements and result sets come back as PerfProxy instances,
 * and time spent in a slow SQL call is added to the thread's StopWatch. The driver must also be
 * found through ServiceLoader, ignore URLs without its prefix, reject malformed ones with a format
 * message, tolerate an unknown extra pair and forward getPropertyInfo to the target driver.
 */
package com.quavara.perfjdbc.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavara.perfjdbc.PerfProxy;
import com.quavara.perfjdbc.StopWatch;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

class PerfDriverTest {

    private static final String H2 = "org.h2.Driver";

    @Test
    void connectionIsProxiedAndTimed() throws SQLException {
        try (Connection connection = DriverManager.getConnection(PerfDriver.constructUrl(H2, "jdbc:h2:mem:driver"))) {
            Statement statement = connection.createStatement();
            assertInstanceOf(PerfProxy.class, connection);
            assertInstanceOf(PerfProxy.class, statement);
            statement.execute("CREATE TABLE item(id INT, name VARCHAR(20))");
            statement.execute("INSERT INTO item VALUES (1, 'apple'), (2, 'pear')");
            PreparedStatement query = connection.prepareStatement("SELECT name FROM item WHERE id = ?");
            assertInstanceOf(PerfProxy.class, query);
            query.setInt(1, 2);
            ResultSet resultSet = query.executeQuery();
            assertInstanceOf(PerfProxy.class, resultSet);
            assertTrue(resultSet.next());
            assertEquals("pear", resultSet.getString(1));
            // Every proxied call here has returned, so no timing may be left running.
            assertFalse(StopWatch.isStarted());

            // The alias maps SQL SLEEP to Thread.sleep, giving a database call of known length.
            statement.execute("CREATE ALIAS SLEEP FOR 'java.lang.Thread.sleep(long)'");
            // Reset so the time of the earlier statements does not count.
            StopWatch.reset();
            statement.execute("CALL SLEEP(50)");
            // A 50 ms sleep inside the database must show as at least 40 ms of JDBC time.
            assertTrue(StopWatch.getTime() >= 40, "time " + StopWatch.getTime());
            assertFalse(StopWatch.isStarted());
        }
    }

    @Test
    void registeredAsService() {
        boolean found = false;
        for (Driver driver : ServiceLoader.load(Driver.class)) {
            // Other drivers may be listed as well; one PerfDriver among them is enough.
            found |= driver instanceof PerfDriver;
        }
        assertTrue(found);
    }

    @Test
    void urlRules() throws SQLException {
        String target = "jdbc:h2:mem:rules";
        // DriverManager must pick PerfDriver for a URL made by constructUrl.
        Driver driver = DriverManager.getDriver(PerfDriver.constructUrl(H2, target));
        Properties info = new Properties();

        // A bare target URL is not accepted, and connect returns null for it, as a JDBC driver
        // does for a URL it does not handle.
        assertFalse(driver.acceptsURL(target));
        assertNull(driver.connect(target, info));

        for (String url : new String[] {
                PerfDriver.constructUrl(H2, target + "|nopair"),
                PerfDriver.constructUrl(H2, target + "|=value"),
                PerfDriver.URL_PREFIX + "url=" + target,
                PerfDriver.constructUrl("", target),
                PerfDriver.URL_PREFIX + "class=" + H2,
                PerfDriver.constructUrl(H2, "") }) {
            // Each URL has a malformed pair or lacks a class or url value, and each must fail with
            // the format message.
            SQLException e = assertThrows(SQLException.class, () -> driver.connect(url, info), url);
            assertTrue(e.getMessage().startsWith("URL does not match format"), e.getMessage());
        }
        // A class name that cannot be loaded also fails with an SQLException.
        assertThrows(SQLException.class, () -> driver.connect(PerfDriver.constructUrl("no.such.Driver", target), info));

        // ;USER=sa stays part of the H2 URL, so H2 reports the user as SA, and the unknown=name
        // pair after | does not stop the connection.
        try (Connection connection = driver.connect(PerfDriver.constructUrl(H2, target + ";USER=sa|unknown=name"), info)) {
            assertEquals("SA", connection.getMetaData().getUserName());
        }

        // getPropertyInfo on the wrapped URL must match H2's answer for the bare target URL.
        assertArrayEquals(
            new org.h2.Driver().getPropertyInfo(target, info),
            driver.getPropertyInfo(PerfDriver.constructUrl(H2, target), info));
    }
}
