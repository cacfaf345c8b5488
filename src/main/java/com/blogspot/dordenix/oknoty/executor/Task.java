package com.blogspot.dordenix.oknoty.executor;

/** A piece of work that Exe runs on a background thread. */
public interface Task {

    /**
     * Anything thrown, checked or unchecked, goes to Exe's Err instead of Ok.
     */
    void runTask() throws Throwable;

}
