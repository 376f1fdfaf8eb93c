/*
 * Wraps an InputStream so that time spent in the wrapped stream is added to the current thread's
 * StopWatch total. Each override starts the watch, makes the same call on target, and stops the
 * watch in a finally block, so time is counted even when target throws. Because it is a PerfProxy,
 * PerfProxyFactory returns it unchanged instead of wrapping it twice.
 */
package com.quavara.perfjdbc.io;

import com.quavara.perfjdbc.PerfProxy;
import com.quavara.perfjdbc.StopWatch;

import java.io.IOException;
import java.io.InputStream;

public class PerfInputStream extends InputStream implements PerfProxy {
   private final InputStream target;

   public PerfInputStream(InputStream target) {
      this.target = target;
   }

   public int read() throws IOException {
      // StopWatch.start() throws IllegalStateException if this thread's watch is already running,
      // so no wrapper method may be entered while another timed call is open on the same thread.
      StopWatch.start();
      try {
         return target.read();
      } finally {
         StopWatch.stop();
      }
   }

   public int read(byte[] b) throws IOException {
      StopWatch.start();
      try {
         return target.read(b);
      } finally {
         StopWatch.stop();
      }
   }

   public int read(byte[] b, int off, int len) throws IOException {
      StopWatch.start();
      try {
         return target.read(b, off, len);
      } finally {
         StopWatch.stop();
      }
   }

   public long skip(long n) throws IOException {
      StopWatch.start();
      try {
         return target.skip(n);
      } finally {
         StopWatch.stop();
      }
   }

   public int available() throws IOException {
      StopWatch.start();
      try {
         return target.available();
      } finally {
         StopWatch.stop();
      }
   }

   public void close() throws IOException {
      StopWatch.start();
      try {
         target.close();
      } finally {
         StopWatch.stop();
      }
   }

   public synchronized void mark(int readlimit) {
      StopWatch.start();
      try {
         target.mark(readlimit);
      } finally {
         StopWatch.stop();
      }
   }

   public synchronized void reset() throws IOException {
      StopWatch.start();
      try {
         target.reset();
      } finally {
         StopWatch.stop();
      }
   }

   public boolean markSupported() {
      StopWatch.start();
      try {
         return target.markSupported();
      } finally {
         StopWatch.stop();
      }
   }

}
