// Stand-in for Google Play services' Task (com.google.android.gms.tasks), which only works with Play
// services on a device. It holds the one result or failure of an operation that completes later.
package com.google.android.gms.tasks;

import java.util.concurrent.CountDownLatch;

public class Task<TResult> {
    final CountDownLatch done = new CountDownLatch(1);
    private TResult result;
    private Exception failure;

    protected void complete(TResult value, Exception error) {
        if (done.getCount() == 0) return;
        result = value;
        failure = error;
        done.countDown();
    }

    public boolean isComplete() { return done.getCount() == 0; }
    public boolean isSuccessful() { return isComplete() && failure == null; }
    public Exception getException() { return failure; }
    public TResult getResult() {
        if (!isComplete()) throw new IllegalStateException("Task is not yet complete");
        if (failure != null) throw new RuntimeException(failure);
        return result;
    }
}
