package tasty.runloop;

import jsinterop.annotations.JsMethod;

/**
 * the base trait of all [[LoopRunnable]]'s
 */
public interface LoopCancellable {

    /**
     * cancels this [[LoopCancellable]] if its scheduled.
     */
    @JsMethod
    void cancel();

    /**
     * tears down the [[LoopRunnable]]
     */
    @JsMethod
    void tearDown();
}
