package tasty.runloop;

/**
 * Repeats the delegate every interval milliseconds until cancel() or tearDown, beginning one
 * interval after schedule().
 */
public class Interval extends BaseLoopRunnable {

    /**
     * the interval between execution
     */
    private final long interval;

    /**
     * a function that schedules the delegate every time
     */
    private final Runnable looper = new Runnable() {
        @Override
        public void run() {

            final RunLoop loop = getRunLoop();

            // stop looping once cancelled or torn down
            if(false == isRunning() || null == loop || null == delegate) {
                return;
            }

            // The next run is queued before the delegate runs, so the period stays at interval and
            // a cancel() or tearDown() from inside the delegate stops it.
            lastTask = loop.later(looper, interval);
            delegate.run();
        }
    };

    /**
     * the last scheduled interval
     */
    private LoopCancellable lastTask = null;

    /**
     * is a run loop currently running
     * @return whether [[lastTask]] has been defined.
     */
    public boolean isRunning() {

        return null != lastTask;
    }

    /**
     * instantiate an interval
     * @param runLoop the {@link RunLoop}
     * @param interval the interval between each delegate execution
     * @param delegate the function to execute
     */
    public Interval(final RunLoop runLoop, final long interval, final Runnable delegate) {

        super(runLoop, delegate);
        this.interval = interval;
    }

    /**
     * schedules this interval
     *
     * @see LoopRunnable#schedule()
     */
    @Override
    public void schedule() {

        final RunLoop loop = getRunLoop();

        // cannot schedule 2 or more of interval
        if(isRunning() || null == loop) {
            return;
        }

        lastTask = loop.later(looper, interval);
    }

    /**
     * cancels this interval
     *
     * @see LoopRunnable#cancel()
     */
    @Override
    public synchronized void cancel() {

        if(false == isRunning()) {
            return;
        }

        lastTask.cancel();
        lastTask = null;
    }
}
