/*
 * Tests each run-loop helper against a real ThreadRunLoop using wall-clock times. JUnit builds a
 * fresh instance per test method, so every test gets its own loop and Counter. Counter.block holds
 * the loop's thread so that several calls land in one frame, and Counter.await waits for runs and
 * then for their frame to end. Lower bounds on delays subtract SLACK. Upper bounds are checked by
 * sleeping and then showing the count did not grow.
 */
package tasty.runloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class LoopRunnableTest {

    /**
     * what a lower bound on a delay allows for the clock's granularity
     */
    private static final long SLACK = 5L;

    private final RunLoop loop = new ThreadRunLoop();

    private final Counter counter = new Counter(loop);

    /**
     * While the loop is held, three schedule() calls fold into one run. A later schedule() gives a
     * second run, and a schedule() cancelled in a held frame gives none, so the count stays at 2.
     */
    @Test
    public void scheduleOnceRunsOncePerFrameUnlessCancelled() throws Exception {

        final ScheduleOnce once = loop.scheduleOnce(counter);
        CountDownLatch gate = Counter.block(loop);
        once.schedule();
        once.schedule();
        once.schedule();
        gate.countDown();
        counter.await(1);

        once.schedule();
        counter.await(1);

        gate = Counter.block(loop);
        once.schedule();
        once.cancel();
        gate.countDown();
        // The sleep gives any stray run time to show up before the count is checked.
        Thread.sleep(200L);
        assertEquals(2, counter.count());
    }

    /**
     * With a 200 ms window, the first call runs at once and the next two fold into one run at
     * least 200 ms later. Sleeping 400 ms then shows that no third run follows.
     */
    @Test
    public void throttleRunsAtOnceThenFoldsTheCallsInItsWindowIntoOneRun() throws Exception {

        final Throttle throttle = loop.throttle(200L, counter);
        throttle.schedule();
        throttle.schedule();
        throttle.schedule();
        counter.await(2);
        assertTrue(counter.time(1) - counter.time(0) >= 200L - SLACK);

        Thread.sleep(400L);
        assertEquals(2, counter.count());
    }

    /**
     * The test expects the immediate first run to survive cancel(), while the folded second run is
     * dropped.
     */
    @Test
    public void throttleCancelDropsThePendingRun() throws Exception {

        final Throttle throttle = loop.throttle(100L, counter);
        throttle.schedule();
        throttle.schedule();
        throttle.cancel();
        counter.await(1);

        Thread.sleep(300L);
        assertEquals(1, counter.count());
    }

    /**
     * The first run waits the full 150 ms. Two calls fold into one run, and the next pair runs no
     * sooner than 150 ms after the previous run.
     */
    @Test
    public void initialDelayThrottleWaitsFirstAndRunsAtMostOncePerWait() throws Exception {

        final InitialDelayThrottle throttle = new InitialDelayThrottle(loop, 150L, counter);
        final long start = System.currentTimeMillis();
        throttle.schedule();
        throttle.schedule();
        counter.await(1);
        assertTrue(counter.time(0) - start >= 150L - SLACK);

        throttle.schedule();
        throttle.schedule();
        counter.await(1);
        assertTrue(counter.time(1) - counter.time(0) >= 150L - SLACK);

        Thread.sleep(300L);
        assertEquals(2, counter.count());
    }

    /**
     * Calls 50 ms apart fall inside the 150 ms wait, so a single run follows at least 150 ms after
     * the last call. isScheduled() is true while that run is pending and false once it has
     * happened.
     */
    @Test
    public void debounceRunsOnceAfterTheLastCall() throws Exception {

        final Debounce debounce = loop.debounce(150L, counter);
        long last = 0L;
        for(int i = 0; i < 4; i++) {
            last = System.currentTimeMillis();
            debounce.schedule();
            assertTrue(debounce.isScheduled());
            Thread.sleep(50L);
        }
        counter.await(1);
        assertTrue(counter.time(0) - last >= 150L - SLACK);
        assertFalse(debounce.isScheduled());

        Thread.sleep(300L);
        assertEquals(1, counter.count());
    }

    @Test
    public void debounceCancelDropsTheRun() throws Exception {

        // The int delay and the Callback cast pick the other debounce overload. After cancel()
        // nothing runs within 250 ms, and the same debounce still works when scheduled again.
        final Debounce debounce = loop.debounce(100, (RunLoop.Callback) counter::run);
        debounce.schedule();
        debounce.cancel();
        assertFalse(debounce.isScheduled());
        Thread.sleep(250L);
        assertEquals(0, counter.count());

        debounce.schedule();
        counter.await(1);
    }

    /**
     * an [[Interval]] of 50 ms whose delegate calls cancel() or tearDown() on a given run
     */
    private Interval stoppingInterval(final int stopAt, final boolean tearDown) {

        // One-element array so the delegate can reach the Interval it is handed to.
        final Interval[] interval = new Interval[1];
        interval[0] = new Interval(loop, 50L, new Runnable() {
            @Override
            public void run() {

                counter.run();
                // The delegate compares after recording, so stopAt counts this run too.
                if(stopAt == counter.count()) {
                    if(tearDown) {
                        interval[0].tearDown();
                    }
                    else {
                        interval[0].cancel();
                    }
                }
            }
        });
        return interval[0];
    }

    /**
     * Two schedule() calls must not start two chains. The first run comes no sooner than 50 ms,
     * and runs stay at least 50 ms apart. After the third run cancels, nothing more runs and
     * isRunning() is false.
     */
    @Test
    public void intervalRepeatsInOneChainUntilCancelledFromItsDelegate() throws Exception {

        final Interval interval = stoppingInterval(3, false);
        final long start = System.currentTimeMillis();
        interval.schedule();
        interval.schedule();
        counter.await(3);
        assertTrue(counter.time(0) - start >= 50L - SLACK);
        assertTrue(counter.time(2) - counter.time(1) >= 50L - SLACK);

        Thread.sleep(300L);
        assertEquals(3, counter.count());
        assertFalse(interval.isRunning());
    }

    /**
     * Once torn down from inside its second run, the interval ignores a later schedule().
     */
    @Test
    public void intervalStopsWhenTornDownFromItsDelegate() throws Exception {

        final Interval interval = stoppingInterval(2, true);
        interval.schedule();
        counter.await(2);
        Thread.sleep(300L);
        interval.schedule();
        Thread.sleep(200L);
        assertEquals(2, counter.count());
    }

    /**
     * Two schedule() calls give one run. The base is 1500 and the chosen delay lies between 500
     * and 1500. Reflection then moves the private startTime past MAX_ELAPSED_TIME plus a second.
     * The next schedule() reports the limit as reached and leaves the base at 1500, and cancel()
     * resets both the flag and the base.
     */
    @Test
    public void exponentialRetryRunsOncePerScheduleUntilTheElapsedLimit() throws Exception {

        final ExponentialRetry retry = new ExponentialRetry(loop, counter);
        final long start = System.currentTimeMillis();
        retry.schedule();
        retry.schedule();
        assertEquals(1500L, retry.getCurrentInterval());
        assertTrue(retry.getRandomizedInterval() >= 500L && retry.getRandomizedInterval() <= 1500L);
        counter.await(1);
        assertTrue(counter.time(0) - start >= 500L - SLACK);
        assertEquals(1, counter.count());

        // as if the first schedule() was made more than 15 minutes ago
        final Field startTime = ExponentialRetry.class.getDeclaredField("startTime");
        startTime.setAccessible(true);
        startTime.setLong(retry, start - ExponentialRetry.MAX_ELAPSED_TIME - 1000L);
        retry.schedule();
        assertTrue(retry.isMaxElapsedTimeReached());
        assertEquals(1500L, retry.getCurrentInterval());

        retry.cancel();
        assertFalse(retry.isMaxElapsedTimeReached());
        assertEquals(ExponentialRetry.INITIAL_INTERVAL, retry.getCurrentInterval());
    }

    /**
     * Twenty steps from INITIAL_INTERVAL never pass MAX_INTERVAL_ADJUSTED and end on it exactly.
     * Random delays from that base stay between half of it and MAX_INTERVAL.
     */
    @Test
    public void exponentialBackOffNeverPassesItsCap() {

        long base = ExponentialRetry.INITIAL_INTERVAL;
        for(int i = 0; i < 20; i++) {
            base = ExponentialRetry.calcNextBaseInterval(base, ExponentialRetry.MAX_INTERVAL_ADJUSTED);
            assertTrue(base <= ExponentialRetry.MAX_INTERVAL_ADJUSTED);
        }
        assertEquals(ExponentialRetry.MAX_INTERVAL_ADJUSTED, base);

        for(int i = 0; i < 1000; i++) {
            final long delay = ExponentialRetry.calcNextRandomInterval(base);
            assertTrue(delay >= base / 2 && delay <= ExponentialRetry.MAX_INTERVAL);
        }
    }

    /**
     * With an initial 40 and a max of 200, the expected bases go 60, 90, 133, 133. Each chosen
     * delay stays within 200, and cancel() brings the base back to 40.
     */
    @Test
    public void endlessExponentialRetryBacksOffToItsMaxAndResetsOnCancel() throws Exception {

        final EndlessExponentialRetry retry = new EndlessExponentialRetry(40L, 200L, loop, counter);
        for(final long base : new long[] {60L, 90L, 133L, 133L}) {
            retry.schedule();
            assertEquals(base, retry.getCurrentInterval());
            assertTrue(retry.getRandomizedInterval() <= 200L);
            counter.await(1);
        }
        retry.cancel();
        assertEquals(40L, retry.getCurrentInterval());
    }

    /**
     * a [[Counter]] whose runs ask its [[LoopRunnable]] for the next run until it has run enough
     */
    private static class Again extends Counter {

        private final int runs;

        /**
         * This field is set after construction, because the LoopRunnable needs this Again as its
         * delegate.
         */
        private LoopRunnable runnable;

        Again(final RunLoop loop, final int runs) {

            super(loop);
            this.runs = runs;
        }

        @Override
        public void run() {

            super.run();
            if(count() < runs) {
                // The next run is requested from inside the delegate, while the helper is still in
                // its current run.
                runnable.schedule();
            }
        }
    }

    /**
     * Each helper must queue another run when schedule() is called from its own delegate. The
     * throttle's third run must still wait out its 100 ms window.
     */
    @Test
    public void aScheduleFromInsideTheDelegateQueuesTheNextRun() throws Exception {

        final Again retry = new Again(loop, 2);
        retry.runnable = new ExponentialRetry(loop, retry);
        final Again endless = new Again(loop, 3);
        endless.runnable = new EndlessExponentialRetry(40L, 200L, loop, endless);
        final Again throttle = new Again(loop, 3);
        throttle.runnable = loop.throttle(100L, throttle);
        final Again delayed = new Again(loop, 2);
        delayed.runnable = new InitialDelayThrottle(loop, 100L, delayed);
        for(final Again again : Arrays.asList(retry, endless, throttle, delayed)) {
            again.runnable.schedule();
        }

        endless.await(3);
        throttle.await(3);
        assertTrue(throttle.time(2) - throttle.time(1) >= 100L - SLACK);
        delayed.await(2);
        retry.await(2);
    }

    /**
     * While the loop is held, each helper is scheduled, torn down and scheduled again, so none of
     * them should ever run.
     */
    @Test
    public void tearDownCancelsThePendingRunAndLaterSchedules() throws Exception {

        final CountDownLatch gate = Counter.block(loop);
        for(final LoopRunnable runnable : Arrays.asList(
                loop.scheduleOnce(counter),
                new InitialDelayThrottle(loop, 50L, counter),
                loop.debounce(50L, counter),
                new Interval(loop, 50L, counter),
                new ExponentialRetry(loop, counter),
                new EndlessExponentialRetry(40L, 200L, loop, counter))) {
            runnable.schedule();
            runnable.tearDown();
            runnable.schedule();
        }
        gate.countDown();

        // a throttle's first call runs at once; the call inside its window is the pending run
        final Throttle throttle = loop.throttle(50L, counter);
        throttle.schedule();
        counter.await(1);
        throttle.schedule();
        throttle.tearDown();
        throttle.schedule();

        // 1700 ms exceeds the 1500 ms upper bound the retry test allows for a first delay. A count
        // of 1 means only the throttle's immediate run happened.
        Thread.sleep(1700L);
        assertEquals(1, counter.count());
    }
}
