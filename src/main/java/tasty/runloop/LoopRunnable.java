package tasty.runloop;

import jsinterop.annotations.JsMethod;

/**
 * Base trait for all runnables lives in an event loop. Similar to Javascript setTimeouts, 
 * setIntervals and debouncers. [[Runnable]]'s are executed on the on supplied loop.
 */
public interface LoopRunnable extends LoopCancellable {
    
    /**
     * schedule this [[Runnable]] once
     */
    @JsMethod
    void schedule();
}
