package tasty.runloop;

import java.util.concurrent.TimeUnit;

/**
 * a runnable that retries endlessly. It implements something like exponential back-off backoff
 * algorithm, a randomization factor and a multiplier. The initial interval and the max interval
 * can be configured.
 */
public class EndlessExponentialRetry extends BaseLoopRunnable {

    /**
     * the inital retry duration in millis eg. 1000ms
     */
    public static final long DEFAULT_INITIAL_INTERVAL = TimeUnit.SECONDS.toMillis(1);

    /**
     * the max duration a retry can be scheduled in milliseconds
     */
    public static final long DEFAULT_MAX_INTERVAL = TimeUnit.MINUTES.toMillis(1);

    /**
     * the initial interval before the first scheduled
     */
    private final long initialInterval;

    /**
     * the max interval allowed between retries
     */
    private final long maxIntervalAdjusted;

    /**
     * holds the currently scheduled task
     */
    private LoopCancellable scheduled;

    /**
     * the current retry duration
     */
    private long currentInterval;

    /**
     * the current randomized retry peroid (delay)
     */
    private long randomizedInterval = -1;

    /**
     * a function that executes the delegated task
     */
    private final Runnable later = new Runnable() {
        @Override
        public void run() {

            // ignore if it has been unscheduled before running
            if(null == scheduled) {
                return;
            }

            // clear first so that a schedule() from inside the delegate can retry
            scheduled = null;

            // delegate is not null-checked here; after tearDown the scheduled task was cancelled,
            // so this point is normally not reached.
            delegate.run();
        }
    };

    /**
     * instantiate a retry
     * @param runLoop the {@link RunLoop}
     * @param runnable the runnable to retry
     */
    public EndlessExponentialRetry(
            final RunLoop runLoop,
            final Runnable runnable) {

        this(DEFAULT_INITIAL_INTERVAL, DEFAULT_MAX_INTERVAL, runLoop, runnable);
    }

    /**
     * instantiate a retry
     * @param initialInterval the initial duration between retries
     * @param maxInterval the max duration between retries
     * @param runLoop the {@link RunLoop}
     * @param runnable the runnable to retry
     */
    public EndlessExponentialRetry(
            final long initialInterval,
            final long maxInterval,
            final RunLoop runLoop,
            final Runnable runnable ) {

        super(runLoop, runnable);
        this.initialInterval   = initialInterval;
        // Divided by the multiplier so the randomized delay stays near maxInterval. Example: 60000
        // / 1.5 = 40000 base; with 50% jitter the delay lies between 20000 and 60000.
        this.maxIntervalAdjusted = (long)(maxInterval / ExponentialRetry.MULTIPLIER); // max rand will be max_interval
        // The base interval grows with each schedule() and goes back to initialInterval only on
        // cancel().
        this.currentInterval   = initialInterval;
    }

    /**
     * schedule a retry task
     *
     * @see LoopRunnable#schedule()
     */
    @Override
    public void schedule() {

        final RunLoop loop = getRunLoop();

        // cannot reschedule an already scheduled LoopRunnable
        if(null != scheduled || null == loop) {
            return;
        }

        // calculate a randomized interval delay before retrying
        randomizedInterval = ExponentialRetry.calcNextRandomInterval(currentInterval);
        // The randomized value is used for this run; the base is grown only afterwards, so the
        // first delay is drawn around initialInterval.
        scheduled = loop.later(later, randomizedInterval);

        // increase currentInterval for next round
        currentInterval = ExponentialRetry.calcNextBaseInterval(currentInterval, maxIntervalAdjusted);
    }

    @Override
    public void cancel() {

        // Cancelling also resets the back-off so the next schedule() starts from the initial
        // interval.
        currentInterval = initialInterval;
        randomizedInterval = -1;

        if(null != scheduled) {
            scheduled.cancel();
            scheduled = null;
        }
    }

    /**
     * return the currently scheduled retry task
     * @return the retry interval of the currently scheduled task
     */
    public long getCurrentInterval() {
        return currentInterval;
    }

    /**
     * return the currently scheduled retry task
     * @return the randomized interval of the currently scheduled task
     */
    public long getRandomizedInterval() {
        return randomizedInterval;
    }

    /**
     * @return in which the interval between the next retry will be increasing randomly
     */
    public long getMaxIntervalAdjusted() {
        return maxIntervalAdjusted;
    }
}
