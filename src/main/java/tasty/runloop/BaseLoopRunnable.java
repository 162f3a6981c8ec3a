package tasty.runloop;

/**
 * base implementation of {@link LoopRunnable}
 */
public abstract class BaseLoopRunnable implements LoopRunnable {

    /**
     * the [[RunLoop]]. used to schedule tasks.
     */
    private RunLoop runLoop = null;

    /**
     * the function to performs delegated operation
     */
    protected Runnable delegate = null;

    /**
     * instantiate a base loop runnable
     * @param runLoop the [[RunLoop]]
     * @param delegate the runnable which this runnable delegates work to
     */
    public BaseLoopRunnable(final RunLoop runLoop, final Runnable delegate) {

        this.runLoop  = runLoop;
        this.delegate = delegate;
    }

    /**
     * @return the [[runLoop]]
     */
    protected RunLoop getRunLoop() {

        return this.runLoop;
    }

    @Override
    public void tearDown() {

        // Cancel runs before the fields are cleared because subclasses read the run loop and
        // delegate state while cancelling; after tearDown, schedule() sees a null loop and does
        // nothing.
        cancel();

        this.delegate = null;
        this.runLoop  = null;
    }
}
