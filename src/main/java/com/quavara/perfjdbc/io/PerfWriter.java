/*
 * Times a Writer: each write, flush, close and append starts the current thread's StopWatch,
 * forwards to target and stops the watch in finally, so time is kept even when target throws. The
 * append overloads also rewrap what target returns, so a caller chaining appends keeps going
 * through a timed writer. PerfProxy marks it as already wrapped for PerfProxyFactory.
 */
package com.quavara.perfjdbc.io;

import com.quavara.perfjdbc.PerfProxy;
import com.quavara.perfjdbc.StopWatch;

import java.io.IOException;
import java.io.Writer;

public class PerfWriter extends Writer implements PerfProxy {
   private final Writer target;

   public PerfWriter(Writer target) {
      this.target = target;
   }

   public void flush() throws IOException {
      StopWatch.start();
      try {
         target.flush();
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

   public void write(char[] cbuf, int off, int len) throws IOException {
      StopWatch.start();
      try {
         target.write(cbuf, off, len);
      } finally {
         StopWatch.stop();
      }
   }

   public void write(int c) throws IOException {
      StopWatch.start();
      try {
         target.write(c);
      } finally {
         StopWatch.stop();
      }
   }

   public void write(char[] cbuf) throws IOException {
      StopWatch.start();
      try {
         target.write(cbuf);
      } finally {
         StopWatch.stop();
      }
   }

   public void write(String str) throws IOException {
      StopWatch.start();
      try {
         target.write(str);
      } finally {
         StopWatch.stop();
      }
   }

   public void write(String str, int off, int len) throws IOException {
      StopWatch.start();
      try {
         target.write(str, off, len);
      } finally {
         StopWatch.stop();
      }
   }

   public Writer append(CharSequence csq) throws IOException {
      StopWatch.start();
      try {
         Writer out = target.append(csq);
         // enforce that a known PerfProxy remains as a PerfProxy
         if (out == target) {
            out = this;
         } else if (!(out instanceof PerfProxy)) {
            out = new PerfWriter(out);
         }
         return out;
      } finally {
         StopWatch.stop();
      }
   }

   public Writer append(CharSequence csq, int start, int end) throws IOException {
      StopWatch.start();
      try {
         Writer out = target.append(csq, start, end);
         // enforce that a known PerfProxy remains as a PerfProxy
         if (out == target) {
            out = this;
         } else if (!(out instanceof PerfProxy)) {
            out = new PerfWriter(out);
         }
         return out;
      } finally {
         StopWatch.stop();
      }
   }

   public Writer append(char c) throws IOException {
      StopWatch.start();
      try {
         Writer out = target.append(c);
         // enforce that a known PerfProxy remains as a PerfProxy
         if (out == target) {
            out = this;
         } else if (!(out instanceof PerfProxy)) {
            out = new PerfWriter(out);
         }
         return out;
      } finally {
         StopWatch.stop();
      }
   }
}
