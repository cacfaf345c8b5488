package com.blogspot.dordenix.oknoty.executor;

/**
 * Runs a Task on a background thread, then calls onOk, or onError with what the task threw.
 * Callers post to the UI thread themselves.
 */
public final class Exe {

    private final Task task;
    private Ok ok = null;
    private Err err = null;

    public Exe(Task task) {
        this.task = task;
    }

    public Exe setOk(Ok ok) {
        this.ok = ok;
        return this;
    }

    public Exe setErr(Err err) {
        this.err = err;
        return this;
    }

    /**
     * Each call starts a new thread. ok and err are read only when the task ends.
     */
    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.runTask();
                } catch (Throwable th) {
                    // A task that throws while no Err is set ends silently. onOk never follows an
                    // error.
                    if (err != null) err.onError(th);
                    return;
                }
                if (ok != null) ok.onOk();
            }
        }).start();
    }

}
