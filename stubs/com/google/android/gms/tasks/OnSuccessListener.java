// Stand-in for Play services Tasks (not served here): the listener type the app passes.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
