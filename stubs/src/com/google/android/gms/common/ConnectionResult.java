/*
 * Stand-in for Google Play services' ConnectionResult (there are no Play services here): the
 * result code that GoogleApiAvailability answers.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
