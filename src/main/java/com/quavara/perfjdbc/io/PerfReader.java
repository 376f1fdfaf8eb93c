/*
 * Times a Reader: every override starts the current thread's StopWatch, forwards the call with its
 * arguments to target, and stops the watch in finally, so the time of calls that throw is kept
 * too. Return values, including -1 at end of stream, pass through unchanged. PerfProxy marks it as
 * already wrapped for PerfProxyFactory.
 */
package com.quavara.perfjdbc.io;

import com.quavara.perfjdbc.PerfProxy;
import com.quavara.perfjdbc.StopWatch;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

public class PerfReader extends Reader implements PerfProxy {
   private final Reader target;

   public PerfReader(Reader target) {
      this.target = target;
   }

   public void close() throws IOException {
      StopWatch.start();
      try {
         target.close();
      } finally {
         StopWatch.stop();
      }
   }

   public int read(char[] cbuf, int off, int len) throws IOException {
      StopWatch.start();
      try {
         return target.read(cbuf, off, len);
      } finally {
         StopWatch.stop();
      }
   }

   /**
    * The CharBuffer and single-char overloads go straight to target rather than through Reader's
    * defaults, so each counts as one start/stop pair and the target's own implementation does the
    * work.
    */
   public int read(CharBuffer cbuf) throws IOException {
      StopWatch.start();
      try {
         return target.read(cbuf);
      } finally {
         StopWatch.stop();
      }
   }

   public int read() throws IOException {
      StopWatch.start();
      try {
         return target.read();
      } finally {
         StopWatch.stop();
      }
   }

   public int read(char[] cbuf) throws IOException {
      StopWatch.start();
      try {
         return target.read(cbuf);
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

   public boolean ready() throws IOException {
      StopWatch.start();
      try {
         return target.ready();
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

   /**
    * Mark and reset act on target's position; this wrapper holds no buffer of its own.
    */
   public void mark(int readAheadLimit) throws IOException {
      StopWatch.start();
      try {
         target.mark(readAheadLimit);
      } finally {
         StopWatch.stop();
      }
   }

   public void reset() throws IOException {
      StopWatch.start();
      try {
         target.reset();
      } finally {
         StopWatch.stop();
      }
   }
}
