package tasty.runloop;

/**
 * An [[InitialDelayThrottle]] is a glorified queue that waits for an initial period before flushing
 * the [[InitialDelayThrottle.delegate]] immediately first, then batches
 * [[InitialDelayThrottle.delegate]] runs every specified number of milliseconds.
 * At most, the delegate only ever run once per `wait` milliseconds.
 */
public class InitialDelayThrottle extends BaseLoopRunnable {

    /**
     * The duration before which the delegated runnable can be have can be executed.
     * In other words, this is the minimum time that must pass for the delegated runnable to be run.
     * This value is also the duration to wait before the initially delayed execution will begin.
     * That is, # of milliseconds to wait before the initial value is executed
     */
    private final long wait;

    /**
     * the scheduled task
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
     * instantiate an initially delayed throttle
     * @param runLoop the {@link RunLoop}
     * @param wait the minimum time the runnable must wait
     * @param delegate the the runnable to delegate the work to
     */
    public InitialDelayThrottle(
            final RunLoop runLoop,
            final long wait,
            final Runnable delegate) {

        super(runLoop, delegate);

        this.wait = wait;
    }

    /**
     * schedule a value. this wil do the same as {@link tasty.runloop.Throttle#schedule()}, however
     * it wil always wait for at least the #wait time.
     * @see tasty.runloop.Throttle#schedule()
     */
    @Override
    public void schedule() {

        final RunLoop loop = getRunLoop();

        if(null != scheduled || null == loop) {
            return;
        }

        long now = System.currentTimeMillis();
        // Remaining time in the current window. Example: wait 500, last run 200ms ago gives 300; a
        // previous of 0 gives a large negative value.
        long remaining = this.wait - (now - this.previous);

        // Only true if the clock went backwards since the last run; then the delegate runs on the
        // next frame.
        if(remaining > this.wait) {
            scheduled = loop.next(later);
        }
        else {

            // Once the window has passed, it still waits a full period instead of running at once,
            // which also delays the first run.
            remaining = remaining <= 0 ? this.wait : remaining;
            scheduled = loop.later(later, remaining);
        }
    }

    @Override
    public synchronized void cancel() {

        if(null == scheduled) {
            return;
        }

        scheduled.cancel();
        scheduled = null;
    }
}
