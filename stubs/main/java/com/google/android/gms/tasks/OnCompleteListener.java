/* Stand-in for the Google Play services listener that Task calls once it has finished. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
