package tasty.runloop;

/**
 * A [[ScheduleOnce]] wraps a [[Runnable]] such that it can only get run once in the [[RunLoop]].
 */
public class ScheduleOnce extends BaseLoopRunnable {

    /**
     * whether this scheduled once has been scheduled before
     */
    private boolean scheduled = false;

    /**
     * a [[Runnable]] that clears the scheduled flag and runs the delegate
     */
    private final Runnable later = new Runnable() {
        @Override
        public void run() {

            // cancel() only clears the flag; the frame callback is still queued and is ignored
            // here.
            if(false == scheduled || null == delegate) {
                return;
            }

            // Cleared before the delegate runs so the delegate may schedule itself again.
            scheduled = false;
            delegate.run();
        }
    };

    /**
     * instantiate a schedule once runnable
     * @param runLoop the [[RunLoop]]
     * @param delegate the runnable body this schedule delegates calls to
     */
    public ScheduleOnce(final RunLoop runLoop, final Runnable delegate) {

        super(runLoop, delegate);
    }

    /**
     * Schedules the new runnable once if it hasn't been scheduled before in the [[RunLoop]]
     *
     * @see tasty.runloop.LoopRunnable#schedule()
     */
    @Override
    public void schedule() {

        final RunLoop loop = getRunLoop();

        // cannnot schedule a once schedule if its already scheduled 
        if(scheduled || null == loop) {
            return;
        }

        // Set before submitting so repeated calls in the same frame queue only one run.
        scheduled = true;

        // submit the runnable to the RunLoop next frame if it hasn't been submitted before
        loop.next(later);
    }

    /**
     * Set scheduled to false meaning the last plan has been canceled
     *
     * @see tasty.runloop.LoopRunnable#cancel()
     */
    @Override
    public void cancel() {

        // cannot cancel a non-scheduled once schedule
        if(false == scheduled) {
            return;
        }

        // The queued frame callback is not removed from the loop; later sees the cleared flag and
        // does nothing.
        scheduled = false;
    }
}
