/*
 * Tests the per-thread StopWatch. Start and stop must alternate, each pair adds its elapsed time
 * to a running total, and reset clears the total, the started flag and the record that any call
 * happened. Unpaired calls throw IllegalStateException, and timing on one thread leaves another
 * thread's total untouched.
 */
package com.quavara.perfjdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class StopWatchTest {

   /**
    * Wraps a sleep in one start/stop pair, so the total grows by at least the sleep time.
    */
   private static void timed(long millis) throws InterruptedException {
      StopWatch.start();
      Thread.sleep(millis);
      StopWatch.stop();
   }

   @Test
   void sumsPairsUntilReset() throws InterruptedException {
      StopWatch.reset();
      assertFalse(StopWatch.hasBeenCalled());
      StopWatch.start();
      assertTrue(StopWatch.isStarted());
      assertTrue(StopWatch.hasBeenCalled());
      Thread.sleep(30);
      StopWatch.stop();
      assertFalse(StopWatch.isStarted());
      assertTrue(StopWatch.hasBeenCalled());
      timed(30);
      // Two 30 ms pairs give at least 60 ms; checking against 50 keeps small timer differences
      // from failing the test.
      assertTrue(StopWatch.getTime() >= 50, "time " + StopWatch.getTime());

      StopWatch.reset();
      assertEquals(0, StopWatch.getTime());
      assertFalse(StopWatch.hasBeenCalled());
      assertFalse(StopWatch.isStarted());
   }

   @Test
   void unpairedCallsFail() {
      StopWatch.reset();
      // Stop without a start and a second start both throw, and the exact messages are checked.
      assertEquals("not started", assertThrows(IllegalStateException.class, StopWatch::stop).getMessage());
      StopWatch.start();
      assertEquals("already started", assertThrows(IllegalStateException.class, StopWatch::start).getMessage());
      StopWatch.stop();
      assertEquals("not started", assertThrows(IllegalStateException.class, StopWatch::stop).getMessage());
      // Leaves this thread with no running watch for later tests.
      StopWatch.reset();
   }

   @Test
   void threadsKeepSeparateTotals() throws InterruptedException {
      StopWatch.reset();
      timed(10);
      AtomicLong other = new AtomicLong(-1);
      Thread thread = new Thread(() -> {
         try {
            timed(50);
            other.set(StopWatch.getTime());
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      });
      // Holds this thread's 10 ms total from before the other thread runs.
      long before = StopWatch.getTime();
      thread.start();
      thread.join();
      assertTrue(other.get() >= 40, "other thread " + other.get());
      // The other thread's 50 ms pair must not appear in this thread's total.
      assertEquals(before, StopWatch.getTime());
   }
}
