package tasty.runloop;

/**
 * A [[Throttle]] wraps a [[Runnable]] such that it is never scheduled more than once per a set
 * threshold of time in a [[RunLoop]].
 */
public class Throttle extends BaseLoopRunnable {

    /**
     * The duration before which the delegated runnable can be have can be executed.
     * In other words, this is the minimum time that must pass for the delegated runnable to be call
     */
    private final long wait;

    /**
     * the currently scheduled task
     */
    private LoopCancellable scheduled;

    /**
     * the time the previous call was made
     */
    private long previous = 0L;

    /**
     * a {@link Runnable} that will be executed once the duration specified by {@link #wait}
     * takes effect
     */
    private final Runnable later = new Runnable() {
        @Override
        public void run() {

            if(null == scheduled || null == delegate) {
                return;
            }
            else {
                // set first so that a schedule() from inside the delegate starts a new window
                previous = System.currentTimeMillis();
                scheduled = null;

                delegate.run();
            }
        }
    };

    /**
     * instantiate a throttle
     * @param runLoop the [[RunLoop]]
     * @param wait the minimum time the runnable must wait
     * @param delegate the the runnable to delegate the work to
     */
    public Throttle(
            final RunLoop runLoop,
            final long wait,
            final Runnable delegate) {
        super(runLoop, delegate);

        this.wait = wait;
    }

    /**
     * Similar to {@link Runnable} this schedules the throttle according to the its rules.
     * If enough time has last such that a new schedule is permitted it will do so immediately.
     * Otherwise, its scheduled to run later.
     *
     * @see LoopRunnable#schedule()
     */
    @Override
    public void schedule() {

        final RunLoop loop = getRunLoop();

        if(null == loop) {
            return;
        }

        long now = System.currentTimeMillis();
        // Remaining time in the window. Example: wait 500, previous run 200ms ago gives 300; a
        // previous of 0 gives a negative value, so the first call runs at once.
        long remaining = wait - (now - previous);

        // are we outside the throttle window?
        if(remaining <= 0 || remaining > wait) {

            // cancel any scheduled work if exists
            if(null != scheduled) {

                scheduled.cancel();
                scheduled = null;
            }

            // run the runnable right away
            loop.next(delegate);

            // set the time this was last performed
            previous = System.currentTimeMillis();
        }

        // reschedule this work for the current throttle window if its not already scheduled
        else if(null == scheduled) {

            // Calls made during the window fold into this one pending run; later updates previous
            // when it fires.
            scheduled = loop.later(later, remaining);
        }
    }

    /**
     * cancel the most recent schedule if exists
     *
     * @see Debounce#cancel()
     */
    @Override
    public synchronized void cancel() {

        if(null == scheduled) {
            return;
        }

        scheduled.cancel();
        scheduled = null;
    }
}
