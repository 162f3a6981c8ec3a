package tasty.runloop;

import java.util.concurrent.TimeUnit;

/**
 * a runnable that retries up until a max duration. It implements something like exponential back-off backoff
 * algorithm, a randomization factor and a multiplier.
 */
public class ExponentialRetry extends BaseLoopRunnable {

    /**
     * the inital retry duration in millis eg. 1000ms
     */
    public static final long INITIAL_INTERVAL = 1000L;

    /**
     * the randomization factor (or jitter) by [0-1]
     */
    public static final double RANDOMIZATION_FACTOR = 0.5d;

    /**
     * growth multiplier rate
     */
    public static final double MULTIPLIER = 1.5d;

    /**
     * the max duration a retry can be scheduled in milliseconds
     */
    public static final long MAX_INTERVAL = TimeUnit.MINUTES.toMillis(1);

    /**
     * the max interval allowed between retries
     */
    public static final long MAX_INTERVAL_ADJUSTED = (long)(MAX_INTERVAL / MULTIPLIER);

    /**
     * the max duration since first retry. after this duration no more retries
     */
    public static final long MAX_ELAPSED_TIME = TimeUnit.MINUTES.toMillis(15);

    /**
     * holds the currently scheduled task
     */
    private LoopCancellable scheduled;

    /**
     * the current retry duration
     */
    private long currentInterval = INITIAL_INTERVAL;

    /**
     * the current random retry peroid
     */
    private long randomizedInterval = -1;

    /**
     * the first time
     */
    private long startTime = -1;

    /**
     * has this exponential retry reached the [[MAX_ELAPSED_TIME]]
     */
    private boolean maxElapsedTimeReached = false;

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

            delegate.run();
        }
    };

    /**
     * instantiate a retry
     * @param runLoop the {@link RunLoop}
     * @param runnable the runnable to retry
     */
    public ExponentialRetry(
            final RunLoop runLoop,
            final Runnable runnable ) {

        super(runLoop, runnable);
    }

    /**
     * schedule a retry task
     *
     * @see LoopRunnable
     */
    @Override
    public void schedule() {

        final RunLoop loop = getRunLoop();

        // cannot reschedule an already scheduled LoopRunnable
        if(null != scheduled || null == loop) {
            return;
        }

        // sets the start time of the scheduled exponential retries
        if(startTime < 0) {

            startTime = System.currentTimeMillis();

        // have scheduling exceeded ExponentialRetry.MAX_ELAPSED_TIME?
        } else {

            long elapsedTime = System.currentTimeMillis() - startTime;

            // Once the limit passes, schedule() returns without queueing anything and the flag
            // stays set until cancel() clears it.
            if(elapsedTime > MAX_ELAPSED_TIME) {
                maxElapsedTimeReached = true;
                return;
            }
        }

        // calculate a randomized interval delay before retrying
        randomizedInterval = calcNextRandomInterval(currentInterval);
        // The delay is drawn from the current base before the base grows. Example: base 1000 gives
        // a delay between 500 and 1500; the next base is 1500.
        scheduled = loop.later(later, randomizedInterval);

        // increase currentInterval for next round
        currentInterval = calcNextBaseInterval(currentInterval, MAX_INTERVAL_ADJUSTED);
    }

    /**
     * calculate what the next base interval should be given the currentBaseInterval
     * @param currentInterval what the current interval is
     * @param maxIntervalAdjusted the max base interval allowed
     * @return the next interval to use if the current interval is not maxed
     */
    public static long calcNextBaseInterval(final long currentInterval, final long maxIntervalAdjusted) {

        // The result never exceeds the cap: 30000 would grow to 45000, so 40000 is returned.
        return currentInterval * MULTIPLIER >= maxIntervalAdjusted ?
                maxIntervalAdjusted : (long)(currentInterval * MULTIPLIER);
    }

    /**
     * calculate what a ranomized interval should be given the current interval
     * @param currentInterval the currentInterval
     * @return the next randomized interval
     */
    public static long calcNextRandomInterval(final long currentInterval) {

        // calculate a randomized interval delay before retrying
        double delta           = RANDOMIZATION_FACTOR * currentInterval;
        double minInterval     = currentInterval - delta;
        double maxInterval     = currentInterval + delta;
        double random          = Math.random();
        // Adding one makes the upper bound reachable after truncation. Example: base 1000 gives
        // min 500, max 1500, a result from 500 to 1500.
        double randomInterval  = minInterval + (random * (maxInterval - minInterval + 1));

        return (long)randomInterval;
    }

    @Override
    public void cancel() {

        // Cancelling resets the back-off, the elapsed window and the max-elapsed flag, so the
        // retry can be scheduled again.
        currentInterval = ExponentialRetry.INITIAL_INTERVAL;
        startTime = -1;
        maxElapsedTimeReached = false;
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
     * has this exponential reach its max elapsed time. Once max elapsed time has been reached
     * this exponential retry cannot be rescheduled
     * @return whether [[MAX_ELAPSED_TIME]] has been reached
     */
    public boolean isMaxElapsedTimeReached() {

        return maxElapsedTimeReached;
    }
}
