package tasty.runloop;

/**
 * A [[Debounce]] wraps a runnable that can't be called more than once in a set duration.
 * <br/><br/>In other words, a debounce wraps a  {@link Runnable} so that it can't be run more
 * than once in a set number of milliseconds.
 * <br/><br/>See also: {@link Throttle}
 */
public class Debounce extends BaseLoopRunnable {

    /**
     * The duration before which the delegated runnable can be have can be executed.
     * In other words, this is the minimum time that must pass for the delegated runnable to be call
     */
    private final long delay;

    /**
     * the last time the debounced function was called
     */
    private long timestamp;

    /**
     * the currently scheduled task scheduled
     */
    private LoopCancellable scheduled;

    /**
     * a {@link Runnable} that will be executed once the duration specified by {@link #delay}
     * takes effect
     */
    private final Runnable later = new Runnable() {
        @Override
        public void run() {
            // Elapsed time since the most recent schedule() call, not since this task was queued,
            // so every new call pushes the run further out.
            long last = System.currentTimeMillis() - timestamp;

            // A negative value means the clock went backwards; then the delegate runs at once
            // instead of waiting. Example: delay 300, last call 120ms ago, so it re-arms for
            // 180ms.
            if(last < delay && last >= 0) {
                schedule(delay - last);
            } else {
                // Cleared before the delegate runs so a schedule() call made from inside the
                // delegate can queue a fresh run.
                scheduled = null;
                if(null != delegate) {
                    delegate.run();
                }
            }
        }
    };

    /**
     * instantiate a debounce
     * @param runLoop the {@link RunLoop}
     * @param delay the duration the {@link Debounce} delegate wait for before getting called
     * @param delegate the function to run
     */
    public Debounce(final RunLoop runLoop, final long delay, final Runnable delegate) {

        super(runLoop, delegate);

        this.delay = delay;
    }

    /**
     * Schedule the runnable once the minimum debounce time has passed
     *
     * @see LoopRunnable#schedule()
     */
    @Override
    public void schedule() {

        // The timestamp is refreshed even when a task is already queued; the queued task reads it
        // when it fires and reschedules itself.
        timestamp = System.currentTimeMillis();

        if(!isScheduled()) {
            schedule(this.delay);
        }
    }

    /**
     * Schedule the delegate to run after a certain amount of time
     * @param delay the time to wait before it runs
     */
    private void schedule(final long delay) {

        RunLoop loop = getRunLoop();

        // With no loop, as after tearDown, nothing is queued and isScheduled() stays false.
        scheduled = null == loop ? null : loop.later(later, delay);
    }

    /**
     * Cancels this [[Debounce]]
     *
     */
    @Override
    public synchronized void cancel() {

        if(!isScheduled()) {
            return;
        }

        scheduled.cancel();
        scheduled = null;
    }

    /**
     * Is this debounce scheduled?
     *
     * @return whether a task is currently scheduled
     */
    public boolean isScheduled() {

        return null != scheduled;
    }
}
