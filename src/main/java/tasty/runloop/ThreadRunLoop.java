package tasty.runloop;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A [[RunLoop]] that executes its [[Runnable]]'s on one dedicated daemon thread, in the order of
 * their due times, and in the order given when they are due at once.
 */
public class ThreadRunLoop implements RunLoop {

    /**
     * the dedicated thread the [[Runnable]]'s are routed to. It does not keep the JVM alive.
     */
    private final ScheduledThreadPoolExecutor thread = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable runnable) {

            final Thread thread = new Thread(runnable, "tasty.runloop");
            // As a daemon, the thread never keeps the JVM alive, and whatever is still queued at
            // exit never runs.
            thread.setDaemon(true);
            return thread;
        }
    });

    @Override
    public LoopCancellable later(final Runnable runnable, final long delay) {

        // The delay is in milliseconds. The executor runs tasks in due-time order, and tasks due
        // at once in submission order.
        final ScheduledFuture<?> future = thread.schedule(runnable, delay, TimeUnit.MILLISECONDS);

        return new LoopCancellable() {
            @Override
            public void cancel() {

                // a run that has already started is left to finish
                future.cancel(false);
            }

            @Override
            public void tearDown() {

                // Tear-down only cancels this one run; the loop stays usable.
                cancel();
            }
        };
    }

    @Override
    public LoopCancellable later(final long delay, final Runnable runnable) {

        // Same as the other form, with the arguments in the opposite order.
        return later(runnable, delay);
    }

    @Override
    public LoopCancellable next(final Runnable runnable) {

        // A zero delay still queues behind every task already due.
        return later(runnable, 0L);
    }

    @Override
    public void execute(final Runnable runnable) {

        // The handle is discarded, so a run started this way can't be cancelled.
        next(runnable);
    }
}
