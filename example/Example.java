/*
 * Shows four scheduling helpers on one ThreadRunLoop. A debounce and a throttle are each called
 * five times 50 ms apart, an interval cancels itself from its third run, and an exponential retry
 * is scheduled once. Every delegate counts down one shared latch, and main waits at most ten
 * seconds on it. The loop's thread is a daemon, so returning from main ends the program even if
 * runs are still pending.
 */
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tasty.runloop.Debounce;
import tasty.runloop.ExponentialRetry;
import tasty.runloop.Interval;
import tasty.runloop.RunLoop;
import tasty.runloop.ThreadRunLoop;
import tasty.runloop.Throttle;

/**
 * The library's example: drives a [[Debounce]], a [[Throttle]], an [[Interval]] and an
 * [[ExponentialRetry]] on a [[ThreadRunLoop]] and prints what ran and after how long.
 */
public class Example {

    /**
     * when the example started
     */
    private static final long START = System.currentTimeMillis();

    /**
     * prints that something ran and how long after the start
     * @param what what ran
     */
    private static void ran(final String what) {

        // Elapsed time counts from START, which is set when the class is initialized, just before
        // main runs.
        System.out.println(what + " ran after " + (System.currentTimeMillis() - START) + " ms");
    }

    public static void main(final String[] args) throws InterruptedException {

        final RunLoop loop = new ThreadRunLoop();
        // One count per countDown() site below; a delegate that runs more than once counts down
        // again on each run.
        final CountDownLatch done = new CountDownLatch(5);

        final Debounce debounce = loop.debounce(200L, new Runnable() {
            @Override
            public void run() {

                ran("debounce, called 5 times 50 ms apart,");
                done.countDown();
            }
        });
        final Throttle throttle = loop.throttle(300L, new Runnable() {
            @Override
            public void run() {

                ran("throttle, called 5 times 50 ms apart,");
                done.countDown();
            }
        });
        // The last pair of calls comes about 200 ms after the first, so all of them fall inside
        // one 300 ms throttle window.
        for(int i = 0; i < 5; i++) {
            debounce.schedule();
            throttle.schedule();
            Thread.sleep(50L);
        }

        // A one-element array lets the delegate reach the Interval it is being passed to, which a
        // local variable could not do inside its own initializer.
        final Interval[] interval = new Interval[1];
        interval[0] = new Interval(loop, 100L, new Runnable() {
            private int runs = 0;

            @Override
            public void run() {

                ran("interval run " + ++runs);
                // The interval is cancelled from inside its own run, and the latch counts only
                // this third run.
                if(3 == runs) {
                    interval[0].cancel();
                    System.out.println("interval cancelled after 3 runs");
                    done.countDown();
                }
            }
        });
        interval[0].schedule();

        final ExponentialRetry retry = new ExponentialRetry(loop, new Runnable() {
            @Override
            public void run() {

                ran("exponential retry");
                done.countDown();
            }
        });
        retry.schedule();
        System.out.println("exponential retry scheduled in " + retry.getRandomizedInterval()
                + " ms, next base interval " + retry.getCurrentInterval() + " ms");

        System.out.println(done.await(10L, TimeUnit.SECONDS) ? "done" : "timed out");
    }
}
