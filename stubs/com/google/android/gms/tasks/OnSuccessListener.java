// Stand-in for Google Play services Tasks' OnSuccessListener (only the members this app calls).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
