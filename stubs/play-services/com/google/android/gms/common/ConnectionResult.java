/*
 * Stand-in for Google Play services' ConnectionResult (no registry here serves the services that the
 * app was built against). Only the member that the app reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
