// Stand-in for Google Play services' GoogleApiAvailability (only the members this app calls).
package com.google.android.gms.common;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() { }

    public static GoogleApiAvailability getInstance() { return INSTANCE; }
}
