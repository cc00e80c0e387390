package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.pushnotifications.NotificationActivity;

/**
 * What a tap on a notification opens (NotificationActivity starts it).
 */
public final class NotificationIntents {
    private NotificationIntents() {
    }

    /** Opens the push notification's deep link. */
    public static Intent fromRemoteMessage(Context context, RemoteMessage remoteMessage) {
        // The whole RemoteMessage goes in as a Parcelable extra, and NotificationActivity reads
        // the deep link from it.
        return new Intent(context, NotificationActivity.class).putExtra(NotificationActivity.EXTRA_REMOTE_MESSAGE, remoteMessage);
    }

    /**
     * Checks the patient in for the appointment the arrival notification is about (the caller adds it, see
     * AppointmentArrivalCheckInActivity.EXTRA_ARRIVED_APPOINTMENT).
     *
     * @param orgId     the organization of the appointment
     * @param ticklerId the reminder that led to the arrival, empty when none did
     */
    public static Intent createArrivalIntent(Context context, String orgId, String ticklerId) {
        // Both extras are stored as given, so a null ticklerId arrives as null, not as empty text.
        return new Intent(context, AppointmentArrivalCheckInActivity.class)
                .putExtra(AppointmentArrivalCheckInActivity.EXTRA_ORG_ID, orgId)
                .putExtra(AppointmentArrivalCheckInActivity.EXTRA_TICKLER_ID, ticklerId);
    }
}
