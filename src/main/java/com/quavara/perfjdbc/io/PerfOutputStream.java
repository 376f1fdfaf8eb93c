/*
 * Times an OutputStream the same way: every write, flush and close starts the current thread's
 * StopWatch, delegates to target and stops the watch in finally, so failed calls are timed too;
 * PerfProxy keeps PerfProxyFactory from wrapping it again.
 */
package com.quavara.perfjdbc.io;

import com.quavara.perfjdbc.PerfProxy;
import com.quavara.perfjdbc.StopWatch;

import java.io.IOException;
import java.io.OutputStream;

public class PerfOutputStream extends OutputStream implements PerfProxy {
   private final OutputStream target;

   public PerfOutputStream(OutputStream target) {
      this.target = target;
   }

   public void write(int b) throws IOException {
      StopWatch.start();
      try {
         this.target.write(b);
      } finally {
         StopWatch.stop();
      }

   }

   /**
    * The array overloads are delegated directly, so the target's own bulk write runs and is timed
    * once per call.
    */
   public void write(byte[] b) throws IOException {
      StopWatch.start();
      try {
         this.target.write(b);
      } finally {
         StopWatch.stop();
      }
   }

   public void write(byte[] b, int off, int len) throws IOException {
      StopWatch.start();
      try {
         this.target.write(b, off, len);
      } finally {
         StopWatch.stop();
      }
   }

   public void flush() throws IOException {
      StopWatch.start();
      try {
         this.target.flush();
      } finally {
         StopWatch.stop();
      }
   }

   public void close() throws IOException {
      StopWatch.start();
      try {
         this.target.close();
      } finally {
         StopWatch.stop();
      }
   }
}
