// Stand-in for Google Play services' Tasks: waits for a Task's result.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    private Tasks() {}

    /** Returns the result, or throws when the task failed or did not complete in time. */
    public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        if (!task.done.await(timeout, unit)) throw new TimeoutException("Timed out waiting for Task");
        if (task.getException() != null) throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
