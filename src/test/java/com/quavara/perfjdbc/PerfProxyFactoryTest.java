/*
 * Checks when PerfProxyFactory.createProxy wraps a target and how a failing call through a proxy
 * behaves. A null target, a plain Runnable and a connection obtained through PerfDriver each come
 * back unwrapped. An SQLException raised by the database must reach the caller as it is, with the
 * stopwatch left stopped.
 */
package com.quavara.perfjdbc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quavara.perfjdbc.sql.PerfDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class PerfProxyFactoryTest {

   @Test
   void wrapsOnlyWhatItShould() throws SQLException {
      assertNull(PerfProxyFactory.createProxy(Connection.class, null));
      Runnable runnable = () -> { };
      assertSame(runnable, PerfProxyFactory.createProxy(Runnable.class, runnable));
      try (Connection connection = DriverManager.getConnection(PerfDriver.constructUrl("org.h2.Driver", "jdbc:h2:mem:factory"))) {
         // The connection already comes from PerfDriver, and the factory must hand back that same
         // object rather than a new wrapper.
         assertSame(connection, PerfProxyFactory.createProxy(Connection.class, connection));
      }
   }

   @Test
   void targetSQLExceptionReachesCaller() throws SQLException {
      try (Connection connection = DriverManager.getConnection(PerfDriver.constructUrl("org.h2.Driver", "jdbc:h2:mem:factory"))) {
         Statement statement = connection.createStatement();
         assertThrows(SQLException.class, () -> statement.executeQuery("SELECT FROM nowhere"));
         // A timed call that throws must still stop the watch, or the next start on this thread
         // would fail with already started.
         assertFalse(StopWatch.isStarted());
      }
   }
}
