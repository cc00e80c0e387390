/*
 * Stand-in for Google Play services on the device (tests and the start command only): a Robolectric shadow of
 * GoogleApiAvailability, swapped in through robolectric.properties ("shadows="). The device has Play services, up
 * to date, so the availability check answers SUCCESS.
 */
package com.brivitra.patientengagement.stubs.playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Fixed, whatever Play services the device has.
        return ConnectionResult.SUCCESS;
    }
}
