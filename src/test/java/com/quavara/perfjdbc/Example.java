package com.quavara.perfjdbc;

import com.quavara.perfjdbc.sql.PerfDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs each SQL statement given as an argument through PerfDriver around an in-memory H2
 * database, prints the rows of each query, then the time the thread spent inside JDBC.
 */
public class Example {

   public static void main(String[] args) throws SQLException {
      String url = PerfDriver.constructUrl("org.h2.Driver", "jdbc:h2:mem:example");
      // Totals are kept per thread and add up until reset, so resetting first makes the printed
      // time cover only this run.
      StopWatch.reset();
      try (Connection connection = DriverManager.getConnection(url);
            Statement statement = connection.createStatement()) {
         for (String sql : args) {
            // execute returns true only when the statement produced a result set, so updates and
            // DDL print nothing.
            if (statement.execute(sql)) {
               try (ResultSet resultSet = statement.getResultSet()) {
                  int columns = resultSet.getMetaData().getColumnCount();
                  while (resultSet.next()) {
                     StringBuilder row = new StringBuilder();
                     // JDBC columns are numbered from 1 to the column count.
                     for (int i = 1; i <= columns; i++) {
                        row.append(i > 1 ? " | " : "").append(resultSet.getString(i));
                     }
                     System.out.println(row);
                  }
               }
            }
         }
      }
      System.out.println("Time spent in JDBC: " + StopWatch.getTime() + " ms");
   }
}
