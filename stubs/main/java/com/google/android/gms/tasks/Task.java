/*
 * Stand-in for the Google Play services Task that the messaging stand-in returns. It is created
 * already finished. As with the real Task, a listener never runs inside the call that adds it: it
 * is posted to the main thread and runs there after the call returns.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final boolean successful;
    private final TResult result;

    public Task(boolean successful, TResult result) {
        this.successful = successful;
        this.result = result;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (successful) post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        post(() -> listener.onComplete(this));
        return this;
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
