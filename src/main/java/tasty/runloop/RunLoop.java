package tasty.runloop;

import java.util.concurrent.Executor;

import jsinterop.annotations.JsFunction;
import jsinterop.annotations.JsMethod;
import jsinterop.annotations.JsProperty;

/**
 * Something that kind of acts like a javascript setTimeout and setInterval. A [[RunLoop]] can be
 * configured to make it on a different thread than the main thread or on the thread its created on.
 * [[Runnable]]'s on a [[RunLoop]] are executed in a dedicated thread. It is the job of the
 * [[RunLoop]] to route the [[Runnable]]'s back to the supplied Thread for execution.
 */
public interface RunLoop extends Executor {

    /**
     * executes many time per seconds
     */
    long FPS_60 = 16L;

    /**
     * executes many time per seconds
     */
    @JsProperty
    long FPS_30 = 33L;

    /**
     * A [[RunLoop]] will call [[Runnable.run()]] some time after the delay.
     * @param runnable the runnable to run after the delay
     * @param delay    the delay in milliseconds before the runnable is called
     * @return the ability to cancel a submitted runnable
     */
    LoopCancellable later(Runnable runnable, long delay);

    /**
     * A [[RunLoop]] will call [[Runnable.run()]] some time after the delay.
     * @param delay    the delay in milliseconds before the runnable is called
     * @param runnable the runnable to run after the delay
     * @return the ability to cancel a submitted runnable
     */
    LoopCancellable later(long delay, Runnable runnable);

    /**
     * (Same method as above but exposed to Javascript) A [[RunLoop]] will call [[Runnable.run()]] some time after the delay.
     * @param delay    the delay in milliseconds before the runnable is called
     * @param callback the callback to run after the specified milliseconds have elapsed.
     * @return the ability to cancel a submitted runnable
     */
    @JsMethod
    default LoopCancellable later(int delay, Callback callback) {
        // The Runnable cast picks the long-delay overload; without it the call would resolve back
        // to this method.
        return later(delay, (Runnable) callback::run);
    }

    /**
     * A [[RunLoop]] will call [[Runnable.run()]] some time when its GUI renders next.
     * @param runnable the runnable to run as soon as the UI renders next.
     * @return the ability to cancel a later runnable
     */
    @JsMethod
    LoopCancellable next(Runnable runnable);

    /**
     * Creates a new [[ScheduleOnce]] that can be used to schedule something once in the
     * [[RunLoop]]
     * @param runnable the Runnable to perform work
     * @return the [[ScheduleOnce]] loop runnable
     */
    @JsMethod
    default ScheduleOnce scheduleOnce(Runnable runnable) {
        return new ScheduleOnce(this, runnable);
    }
    /**
     * Creates a new [[Throttle]] that can be used to schedule something once per time
     * [[wait]] specified in the [[RunLoop]]
     * @param wait the min wait before this Runnable could get scheduled again next
     * @param runable the Runnable to perform work
     * @return the [[Throttle]] loop runnable
     */
    @JsMethod
    default Throttle throttle(long wait, Runnable runable) {
        return new Throttle(this, wait, runable);
    }

    /**
     * Creates a new [[Debounce]] that can be used to debounces runnable in the [[RunLoop]]
     * @param wait the min wait before this Runnable could get scheduled again next
     * @param runnable the Runnable to perform work
     * @return the scheduled debounced runnable
     */
    default Debounce debounce(long wait, Runnable runnable) {
        return new Debounce(this, wait, runnable);
    }

    /**
     * (Same method as above but exposed to Javascript) Creates a new [[Debounce]] that can be used to debounces runnable in the [[RunLoop]]
     * @param wait the min wait before this Runnable could get scheduled again next
     * @param callback the callback to perform work
     * @return the scheduled debounced runnable
     */
    @JsMethod
    default Debounce debounce(int wait, Callback callback) {
        // The Runnable cast picks the long-wait overload rather than calling this method
        // recursively.
        return debounce(wait, (Runnable) callback::run);
    }

    /**
     * A [[Callback]] is a [[Runnable]] function that can be used by javascript later scheduling.
     */
    @JsFunction
    @FunctionalInterface
    interface Callback {
        /**
         * runs the actiosn
         */
        void run();
    }
}
