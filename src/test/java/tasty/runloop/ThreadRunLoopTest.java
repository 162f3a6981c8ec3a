/*
 * Checks that next, execute and the three later forms all run on one daemon thread other than the
 * test's. They must run in order of due time, in call order when due together, and never before
 * their delay. It also checks that cancel() and tearDown() stop runs that have not started.
 * record() builds runnables that log name, time and thread, and count down a latch of five.
 */
package tasty.runloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadRunLoopTest {

    private final RunLoop loop = new ThreadRunLoop();

    /**
     * These are written on the loop's thread and read on the test's after the latch opens.
     */
    private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, Long> times = new ConcurrentHashMap<String, Long>();

    private final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());

    private final CountDownLatch done = new CountDownLatch(5);

    private Runnable record(final String name) {

        return new Runnable() {
            @Override
            public void run() {

                times.put(name, System.currentTimeMillis());
                threads.add(Thread.currentThread());
                ran.add(name);
                done.countDown();
            }
        };
    }

    @Test
    public void everyFormRunsOnTheLoopsDaemonThreadInOrderAndNotBeforeItsDelay() throws Exception {

        final long start = System.currentTimeMillis();
        final Runnable callback = record("later(int, Callback)");
        // next and execute are both due at zero delay, so their order rests on the loop keeping
        // call order for equal due times.
        loop.next(record("next"));
        loop.execute(record("execute"));
        loop.later(50, (RunLoop.Callback) callback::run);
        loop.later(100L, record("later(delay, runnable)"));
        loop.later(record("later(runnable, delay)"), 150L);

        assertTrue(done.await(10L, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("next", "execute", "later(int, Callback)",
                "later(delay, runnable)", "later(runnable, delay)"), ran);
        // Each lower bound sits 5 ms under its delay to allow for clock granularity.
        assertTrue(times.get("later(int, Callback)") - start >= 45L);
        assertTrue(times.get("later(delay, runnable)") - start >= 95L);
        assertTrue(times.get("later(runnable, delay)") - start >= 145L);
        // One distinct thread for all five runs, and not the test's own thread.
        assertEquals(1, new HashSet<Thread>(threads).size());
        assertNotSame(Thread.currentThread(), threads.get(0));
        assertTrue(threads.get(0).isDaemon());
    }

    @Test
    public void cancelAndTearDownStopARunThatHasNotStarted() throws Exception {

        final Counter counter = new Counter(loop);
        // The loop is held so that all three cancellations happen before any of those runs could
        // start.
        final CountDownLatch gate = Counter.block(loop);
        loop.next(counter).cancel();
        loop.later(counter, 50L).cancel();
        loop.later(50L, counter).tearDown();
        gate.countDown();

        // The sleep passes the 50 ms delays. A fresh next() then proves the loop still runs, and a
        // count of 1 proves the cancelled runs never happened.
        Thread.sleep(250L);
        loop.next(counter);
        counter.await(1);
        assertEquals(1, counter.count());
    }
}
