package com.blogspot.dordenix.oknoty.executor;

/** Called by Exe, on its background thread, after the task has finished. */
public interface Ok {

    /**
     * Runs only if runTask returned normally. A task that threw goes to Err instead.
     */
    void onOk();

}
