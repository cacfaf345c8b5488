package com.blogspot.dordenix.oknoty.executor;

/** Called by Exe, on its background thread, with what the task threw. */
public interface Err {

    /**
     * Gets whatever runTask threw, as thrown. Ok is not called in that case.
     */
    void onError(Throwable error);

}
