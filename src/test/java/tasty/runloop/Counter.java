package tasty.runloop;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A delegate for the tests: records when each of its runs happened and lets a test wait for them.
 */
class Counter implements Runnable {

    /**
     * the [[RunLoop]] the runs happen on
     */
    private final RunLoop loop;

    /**
     * when each run happened, in milliseconds
     */
    private final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());

    /**
     * one permit per run not yet awaited
     */
    private final Semaphore runs = new Semaphore(0);

    Counter(final RunLoop loop) {

        this.loop = loop;
    }

    @Override
    public void run() {

        // The list is synchronized because runs write it on the loop's thread while the test
        // thread reads it.
        times.add(System.currentTimeMillis());
        // The time is recorded before the permit is released, so a waiter that gets the permit
        // also sees the time.
        runs.release();
    }

    /**
     * waits, generously, for the next runs, and for the loop to finish the frames they ran in
     * @param count how many runs to wait for
     */
    void await(final int count) throws InterruptedException {

        // Takes all count permits or none; a timeout fails the test instead of hanging it.
        assertTrue("timed out waiting for a run", runs.tryAcquire(count, 10L, TimeUnit.SECONDS));
        final CountDownLatch frame = new CountDownLatch(1);
        // The loop has one thread, so this no-op runs only after the frame that released the last
        // permit has returned.
        loop.next(new Runnable() {
            @Override
            public void run() {

                frame.countDown();
            }
        });
        assertTrue(frame.await(10L, TimeUnit.SECONDS));
    }

    /**
     * @return how many runs there were
     */
    int count() {

        return times.size();
    }

    /**
     * @param run which run, from 0
     * @return when that run happened
     */
    long time(final int run) {

        return times.get(run);
    }

    /**
     * holds the loop's thread, so that what is scheduled meanwhile waits for the next frame
     * @param loop the [[RunLoop]] to hold
     * @return the latch that releases the loop's thread
     */
    static CountDownLatch block(final RunLoop loop) {

        final CountDownLatch gate = new CountDownLatch(1);
        loop.next(new Runnable() {
            @Override
            public void run() {

                try {
                    // Holds the loop's only thread, so everything scheduled meanwhile queues
                    // behind this run.
                    gate.await();
                }
                catch(InterruptedException e) {
                    // Restores the interrupt flag that await cleared.
                    Thread.currentThread().interrupt();
                }
            }
        });
        return gate;
    }
}
