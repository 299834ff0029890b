/*
 * Stand-in for Google Play services' tasks API (play-services-tasks is not used here): told when a
 * Task is complete.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
