package epic.mychart.android.library.location.interfaces;

import android.location.Location;

import com.google.android.gms.common.api.ApiException;

/**
 * Hears how a request for the device's current location goes.
 */
public interface LocationUpdateListener {
    void onRequestStarted();

    void onLocationUpdate(Location location);

    /**
     * The Google Play services error the location request ended with.
     */
    void onLocationError(ApiException error);

    /** The request was given up (its screen went away) before a location came. */
    void onRequestCancelled();
}
