/*
 * Wraps one process-wide fused location client and turns each current-location request into calls
 * on a LocationUpdateListener. getInstance builds the client once; requestLocation ties every
 * request to a LifecycleOwner so that destroying the owner cancels it. The listener first hears
 * onRequestStarted, then exactly one of location, error or cancel, since the completion listener
 * runs once and its branches exclude each other.
 */
package epic.mychart.android.library.location;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

import epic.mychart.android.library.location.interfaces.LocationUpdateListener;

/**
 * Asks Google Play services' fused location provider for the device's current location.
 */
public final class LocationRequestManager {
    /**
     * Created by the first getInstance call and kept for the process; contexts passed later are
     * ignored.
     */
    private static LocationRequestManager instance;

    private final FusedLocationProviderClient client;

    private LocationRequestManager(Context context) {
        client = LocationServices.getFusedLocationProviderClient(context);
    }

    public static synchronized LocationRequestManager getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to whichever activity
            // asked first.
            instance = new LocationRequestManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Asks once for the current location; a request still open when the owner is destroyed is given up. The caller
     * holds the location permission.
     */
    @SuppressLint("MissingPermission")
    public void requestLocation(LifecycleOwner owner, LocationUpdateListener listener) {
        // One token per request, so destroying one owner cancels only that owner's request.
        CancellationTokenSource cancellation = new CancellationTokenSource();
        LifecycleEventObserver observer = (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                cancellation.cancel();
            }
        };
        owner.getLifecycle().addObserver(observer);
        listener.onRequestStarted();
        client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellation.getToken()).addOnCompleteListener(task -> {
            // Removing the observer here keeps a finished request's observer off the owner's
            // lifecycle, so a later ON_DESTROY cancels nothing.
            owner.getLifecycle().removeObserver(observer);
            if (task.isCanceled()) {
                listener.onRequestCancelled();
            } else if (task.isSuccessful() && task.getResult() != null) {
                listener.onLocationUpdate(task.getResult());
            } else {
                // A successful task with a null result also lands here; with no exception,
                // String.valueOf gives the status message "null".
                listener.onLocationError(task.getException() instanceof ApiException ? (ApiException) task.getException()
                        : new ApiException(new Status(CommonStatusCodes.ERROR, String.valueOf(task.getException()))));
            }
        });
    }
}
