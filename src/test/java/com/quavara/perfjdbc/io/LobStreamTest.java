/*
 * Checks that LOB streams from a PerfDriver connection are wrapped in the Perf stream classes and
 * still carry the data. It covers binary and character streams read from a result set, a Blob
 * written through setBinaryStream and a Clob written through setCharacterStream, with H2 as the
 * backing database. Each written value is read back to confirm the wrapper passed every byte or
 * character through.
 */
package com.quavara.perfjdbc.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavara.perfjdbc.sql.PerfDriver;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class LobStreamTest {

   private static final byte[] BYTES = {1, 2, 3};

   @Test
   void streamsAreWrapped() throws Exception {
      try (Connection connection = DriverManager.getConnection(PerfDriver.constructUrl("org.h2.Driver", "jdbc:h2:mem:lob"))) {
         Statement statement = connection.createStatement();
         statement.execute("CREATE TABLE lob(b BLOB, c CLOB)");
         // X'010203' is the hex literal for the three bytes in BYTES.
         statement.execute("INSERT INTO lob VALUES (X'010203', 'text')");
         ResultSet resultSet = statement.executeQuery("SELECT b, c FROM lob");
         assertTrue(resultSet.next());
         try (InputStream in = resultSet.getBinaryStream(1); Reader reader = resultSet.getCharacterStream(2)) {
            assertInstanceOf(PerfInputStream.class, in);
            // Reads one byte at a time to exercise the wrapper's single-byte read; the next read
            // must return -1 at end of stream.
            assertArrayEquals(BYTES, new byte[] {(byte) in.read(), (byte) in.read(), (byte) in.read()});
            assertEquals(-1, in.read());
            assertInstanceOf(PerfReader.class, reader);
            char[] chars = new char[8];
            // read(char[]) returns the count read, 4 for "text", so only that much of the 8-char
            // buffer is turned into a string.
            assertEquals("text", new String(chars, 0, reader.read(chars)));
         }

         Blob blob = connection.createBlob();
         try (OutputStream out = blob.setBinaryStream(1)) {
            assertInstanceOf(PerfOutputStream.class, out);
            out.write(BYTES);
         }
         // Blob positions start at 1, so getBytes(1, 3) returns all three bytes written.
         assertArrayEquals(BYTES, blob.getBytes(1, 3));

         Clob clob = connection.createClob();
         try (Writer writer = clob.setCharacterStream(1)) {
            assertInstanceOf(PerfWriter.class, writer);
            // Each append must return the wrapper itself; append("xt", 1, 2) adds only "t", so the
            // Clob holds "te" + "x" + "t" = "text".
            assertSame(writer, writer.append("te").append('x').append("xt", 1, 2));
         }
         assertEquals("text", clob.getSubString(1, 4));
      }
   }
}
