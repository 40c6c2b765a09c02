/* Stand-in for the Google Play services listener that Task calls with a successful result. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
