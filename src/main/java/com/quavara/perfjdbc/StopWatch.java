package com.quavara.perfjdbc;

/**
 * Provides a per-thread measurement stopwatch that supports multiple calls to start() and stop(). 
 * The sum of the total time between start/stop pairs is what is measured.
 */
public class StopWatch {
   /**
    * One instance per thread, created lazily by start(), so totals from different threads never
    * mix.
    */
   private static final ThreadLocal<StopWatch> threadLocal = new ThreadLocal<StopWatch>();
   private long totalTime;
   private long lastMeasurementStartTime;
   private boolean started;

   /**
    * Starts a measurement for the current thread.
    */
   public static void start() {
      StopWatch stopWatch = threadLocal.get();
      if (stopWatch == null) {
         stopWatch = new StopWatch();
         threadLocal.set(stopWatch);
      }
      stopWatch.startTiming();
   }

   /**
    * Stops a measurement for the current thread.
    * 
    * @throws IllegalStateException
    *             if a call to {@link #start()} has not been made
    */
   public static void stop() {
      StopWatch stopWatch = threadLocal.get();
      if (stopWatch == null) {
         // Thrown only if start() was never called on this thread since the last reset(). An extra
         // stop() is caught by stopTiming instead.
         throw new IllegalStateException("not started");
      }
      stopWatch.stopTiming();
   }

   /**
    * Remove all traces of the previous measures on the threadLocal.
    */
   public static void reset() {
      // Clears the thread's totals. Call it before each measured unit of work, or time keeps
      // adding up across units on pooled threads.
      threadLocal.set(null);
   }

   /**
    * Gets the total summed time of all paired calls to {@link #start()} and {@link #stop()} for the current thread.
    * 
    * @return the total time in milliseconds
    */
   public static long getTime() {
      long time = 0L;
      StopWatch stopWatch = threadLocal.get();
      if (stopWatch != null) {
         time = stopWatch.totalTime;
      }
      return time;
   }

   /**
    * @return true if there are any measurements in progress, false otherwise
    */
   public static boolean isStarted() {
      StopWatch stopWatch = threadLocal.get();
      return stopWatch == null ? false : stopWatch.started;
   }

   /**
    * @return true if {@link #start()} has made any calls, false otherwise
    */
   public static boolean hasBeenCalled() {
      // Stays true after stop(). Only reset() makes it false again.
      return threadLocal.get() == null ? false : true;
   }

   /**
    * Prevent instantiation of this class.
    */
   private StopWatch() {
      super();
   }

   private void startTiming() {
      if (started) {
         // Start/stop pairs cannot nest. A second start() before stop() fails instead of being
         // counted twice.
         throw new IllegalStateException("already started");
      }
      started = true;
      lastMeasurementStartTime = System.currentTimeMillis();
   }

   private void stopTiming() {
      if (!started) {
         throw new IllegalStateException("not started");
      }
      started = false;
      // Wall-clock milliseconds. For example, starting at 1000 and stopping at 1015 adds 15 to
      // totalTime. Calls shorter than the clock's resolution may add 0.
      totalTime += System.currentTimeMillis() - lastMeasurementStartTime;
      lastMeasurementStartTime = 0L;
   }
}
