/*
 * Stand-in for Google Play services location (tests and the start command only; Robolectric has no shadows for it):
 * a Robolectric shadow of LocationServices, swapped in through robolectric.properties ("shadows="). Its clients work
 * on the device's own LocationManager, which Robolectric's ShadowLocationManager drives (simulateLocation):
 * - the fused location client answers the newest location any provider knows;
 * - the geofencing client keeps the geofences added with their PendingIntent, follows the location updates, and on
 *   entering or leaving one (or at once, for the request's initial trigger) sends the PendingIntent the event the
 *   way Play services does, so GeofencingEvent.fromIntent reads it. Expired geofences are dropped.
 * Only the members the app calls are answered; the others throw UnsupportedOperationException.
 */
package com.brivitra.patientengagement.stubs.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps one static list of geofences and one location listener, shared by every geofencing client
 * it hands out, guarded by locking on that list and cleared by the Robolectric resetter between
 * tests; each client is a dynamic proxy whose calls are routed by method name.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {
    /** One geofence added, with where the device was last seen relative to it. */
    private static final class Entry {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        boolean isInside;

        Entry(Geofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }

    private static final List<Entry> geofences = new ArrayList<>();
    private static LocationListener listener;

    @Resetter
    public static void reset() {
        synchronized (geofences) {
            geofences.clear();
            listener = null;
        }
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        return proxy(FusedLocationProviderClient.class, (method, args) -> {
            switch (method) {
                // getCurrentLocation answers the same last known fix as getLastLocation and asks
                // for no fresh one, unlike Play services, which computes a current location.
                case "getCurrentLocation":
                case "getLastLocation":
                    return Tasks.forResult(newestLocation(locationManager));
                default:
                    return null;
            }
        });
    }

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        Context appContext = context.getApplicationContext();
        LocationManager locationManager = appContext.getSystemService(LocationManager.class);
        return proxy(GeofencingClient.class, (method, args) -> {
            if (!method.equals("addGeofences") && !method.equals("removeGeofences")) {
                return null;
            }
            synchronized (geofences) {
                if (method.equals("addGeofences")) {
                    GeofencingRequest request = (GeofencingRequest) args[0];
                    for (Geofence geofence : request.getGeofences()) {
                        geofences.removeIf(e -> e.geofence.getRequestId().equals(geofence.getRequestId()));
                        geofences.add(new Entry(geofence, (PendingIntent) args[1]));
                    }
                    listen(appContext, locationManager);
                    Location location = newestLocation(locationManager);
                    if (location != null && (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                        update(appContext, location);
                    }
                } else if (args[0] instanceof PendingIntent) {
                    geofences.removeIf(e -> e.pendingIntent.equals(args[0]));
                } else {
                    geofences.removeIf(e -> ((List<?>) args[0]).contains(e.geofence.getRequestId()));
                }
            }
            return Tasks.forResult(null);
        });
    }

    private interface Handler {
        Object handle(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            Object result = handler.handle(method.getName(), args);
            if (result == null && method.getReturnType() != void.class) {
                throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
            }
            return result;
        });
    }

    private static Location newestLocation(LocationManager locationManager) {
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    private static void listen(Context context, LocationManager locationManager) {
        if (listener != null) {
            return;
        }
        listener = location -> {
            synchronized (geofences) {
                update(context, location);
            }
        };
        for (String provider : locationManager.getAllProviders()) {
            locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        }
    }

    /** Sends the event of each geofence the location enters or leaves. */
    private static void update(Context context, Location location) {
        for (Iterator<Entry> it = geofences.iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            Geofence geofence = entry.geofence;
            // Expiry is checked only when a location arrives, so an expired geofence stays listed
            // until the next update, unlike Play services, which drops it on its own.
            if (geofence.getExpirationTime() != Geofence.NEVER_EXPIRE && geofence.getExpirationTime() < SystemClock.elapsedRealtime()) {
                it.remove();
                continue;
            }
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.getLatitude(), geofence.getLongitude(), distance);
            boolean isInside = distance[0] <= geofence.getRadius();
            // Only enter and exit are worked out, so a dwell event is never sent, unlike Play
            // services, which sends one after the loitering delay.
            int transition = isInside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            // isInside starts false, so a geofence added without INITIAL_TRIGGER_ENTER while the
            // device is already inside still gets an enter event on the next location update; Play
            // services sends none then.
            if (isInside != entry.isInside && (geofence.getTransitionTypes() & transition) != 0
                    && !send(context, entry, transition, location)) {
                it.remove();
                continue;
            }
            entry.isInside = isInside;
        }
    }

    /** @return false when the PendingIntent was cancelled */
    private static boolean send(Context context, Entry entry, int transition, Location location) {
        Parcel parcel = Parcel.obtain();
        ((Parcelable) entry.geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        parcel.recycle();
        Intent event = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        try {
            entry.pendingIntent.send(context, 0, event);
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }
}
