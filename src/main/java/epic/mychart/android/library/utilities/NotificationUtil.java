package epic.mychart.android.library.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.brivitra.patientengagement.authentication.login.utilities.ObjectUtils;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.color.ColorUtil;
import com.google.firebase.messaging.RemoteMessage;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.WebServerList;
import epic.mychart.android.library.deeplink.PushNotificationDeepLinkLoader;
import epic.mychart.android.library.externalaccounts.shared.healthlinks.HealthLinksActivity;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.HealthReadingMapper;
import epic.mychart.android.library.prelogin.OrganizationIds;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.prelogin.phonebook.PhonebookLoader;
import epic.mychart.android.library.pushnotifications.NotificationActivity;
import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates app-specific notifications.
 */
public class NotificationUtil {
    /**
     * This class only holds static helpers and is never instantiated.
     */
    private NotificationUtil() { }

    /**
     * Returns a notification object with the appropriate channel information.
     * @param context Context in which we are creating this notification.
     * @param notificationType The channel ID of the notification.
     * @param groupKey A string which can be used to group together relevant notifications.
     * @param isGroupSummary Whether this notification should be a summary notification for notifications in its group.
     * @param notificationId An integer which represents this notification uniquely.
     * @param notifyIntent The intent that the notification should run when tapped.
     * @param pendingIntentFlags The flags for the notification's pending intent.
     * @param title The notification's title (longer text).
     * @param text The notification's body text (shorter text).
     * @return The created notification.
     */
    private static Notification buildNotificationWithoutMap(@NonNull Context context,
                                                            @NonNull String notificationType,
                                                            String groupKey,
                                                            Boolean isGroupSummary,
                                                            int notificationId,
                                                            Intent notifyIntent,
                                                            @Nullable Integer pendingIntentFlags,
                                                            @NonNull String title,
                                                            @NonNull String text,
                                                            boolean isAutoCancel,
                                                            boolean showWhen,
                                                            @Nullable Integer branding_notification_icon) {
        return buildNotification(context, notificationType, groupKey, isGroupSummary, notificationId, notifyIntent,
                pendingIntentFlags, title, text, null, isAutoCancel, showWhen, branding_notification_icon);
    }

    /**
     * Builds a notification, adding one action button for each non-empty entry of actionTextToAction.
     * @return The created notification.
     */
    private static Notification buildNotification(@NonNull Context context,
                                                  @NonNull String notificationType,
                                                  String groupKey,
                                                  Boolean isGroupSummary,
                                                  int notificationId,
                                                  Intent notifyIntent,
                                                  @Nullable Integer pendingIntentFlags,
                                                  @NonNull String title,
                                                  @NonNull String text,
                                                  @Nullable Map<String, String> actionTextToAction,
                                                  boolean isAutoCancel,
                                                  boolean showWhen,
                                                  @Nullable Integer branding_notification_icon) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationType);

        if (notifyIntent != null) {
            // FLAG_IMMUTABLE is always added to whatever the caller passes. Null gives
            // FLAG_IMMUTABLE alone, 0 gives the same, and FLAG_CANCEL_CURRENT gives both flags.
            if (pendingIntentFlags == null) {
                pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
            } else {
                pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
            }

            // The tap never opens the target directly. NotificationActivity receives the caller's
            // intent as an extra under this key and is responsible for launching it.
            Intent startActivityIntent = new Intent(context, NotificationActivity.class);
            startActivityIntent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#launchintent", notifyIntent);
            // The notification id doubles as the request code, so two notifications with different
            // ids keep separate PendingIntents.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, startActivityIntent, pendingIntentFlags);
            builder.setContentIntent(pendingIntent);

        }

        builder.setContentTitle(title);
        builder.setContentText(text);

        // Only a real organization key is passed to the action intents. A blank key or the default
        // "epic.mychart" key adds no orgid extra.
        boolean showOrganizationName = !StringUtils.isNullOrWhiteSpace(groupKey) && !groupKey.equals("epic.mychart");

        if (actionTextToAction != null) {
            // Entries whose key or label is null or blank are skipped, so an empty map or an
            // all-blank map produces a notification with no action buttons.
            for (String action : actionTextToAction.keySet()) {
                if (StringUtils.isNullOrWhiteSpace(action)) {
                    continue;
                }

                String actionText = actionTextToAction.get(action);
                if (StringUtils.isNullOrWhiteSpace(actionText)) {
                    continue;
                }
                Intent actionIntent = new Intent(context, NotificationActivity.class);
                actionIntent.putExtra("epic.mychart.android.libraries.utilities.NotificationUtil#action", action);

                if (showOrganizationName) {
                    actionIntent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#orgid", groupKey);
                }
                // Request codes start at notificationId and go up by one per action, so each
                // action gets its own PendingIntent instead of replacing the previous one. For
                // example, id 7 with two actions uses 7 and then 8. Only the local parameter is
                // incremented; the caller's id is unchanged.
                builder.addAction(0, actionText, PendingIntent.getActivity(context, notificationId++, actionIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT));
            }
        }

        if (groupKey != null) {
            builder.setGroup(groupKey);
        }
        // A notification is only marked as a group summary when it also has a group key. Otherwise
        // isGroupSummary is ignored and the body text style is used.
        if (groupKey != null && Boolean.TRUE.equals(isGroupSummary)) {
            builder.setGroupSummary(true);
            builder.setStyle(new NotificationCompat.InboxStyle().setBigContentTitle(title).setSummaryText(title));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        }

        builder.setShowWhen(showWhen);
        builder.setAutoCancel(isAutoCancel);

        // A null icon argument falls back to the branding notification icon.
        builder.setSmallIcon(ObjectUtils.defaultIfNull(branding_notification_icon, R.drawable.branding_notification_icon));

        // An accent color is applied only in branded apps, and only when the color resource
        // resolves.
        if (MyChartManager.isBrandedApp()) {
            Integer accentColor = ColorUtil.getColor(context, R.color.Branding_NotificationColor);
            if (accentColor != null) {
                builder.setColor(accentColor);
            }
        }

        return builder.build();
    }

    /**
     * Returns the appointment arrival notification.
     * @param context Context in which we are creating this notification.
     * @return The created notification.
     */
    public static Notification createLocationArrivalNotification(Context context, boolean shouldUseBluetooth, String organizationID) {
        // A null or empty organization id becomes the default "epic.mychart" key before use as the
        // group key.
        organizationID = getOrganizationIdForFcmNotificationListeners(organizationID);

        String body = shouldUseBluetooth ? context.getString(R.string.wp_appointment_arrival_notification_content_text_bluetooth) : context.getString(R.string.wp_appointment_arrival_notification_content_text);
        // A fixed id and a fixed pending intent flag value of 0 are used. With no tap intent,
        // these flags are never used.
        return buildNotificationWithoutMap(context, ensureArrivalChannel(context), organizationID, Boolean.FALSE, 50005,
                null, 0,
                context.getString(R.string.wp_appointment_arrival_notification_content_title),
                body, false, true,
                R.drawable.wp_icon_location);
    }

    /**
     * Shows the notification that keeps the video visit waiting room running in the background.
     * @param context Context in which we are creating this notification.
     * @param appointment The appointment of the video visit.
     */
    public static void showVideoVisitWaitingRoomNotification(@NonNull Context context,
                                                             @NonNull Appointment appointment) {
        String organizationId = getOrganizationIdForFcmNotificationListeners(appointment.getOrganization().getOrganizationID());

        // The view id resource is used as the notification id, so reposting replaces the same
        // waiting room notification.
        Notification notification = buildNotificationWithoutMap(context, ensureVideoVisitChannel(context), organizationId,
                Boolean.FALSE, R.id.wp_VideoCallNotification,
                TelehealthWaitingRoomActivity.makeIntent(context, appointment),
                PendingIntent.FLAG_CANCEL_CURRENT,
                MyChartManager.getApplicationName(context),
                context.getResources().getString(R.string.wp_videovisit_waitroom_backgroundmsg), true, true,
                null);
        notifyWithDefaultGroup(context, R.id.wp_VideoCallNotification, notification);
    }

    /**
     * Shows a health data notification that runs the given intent when tapped.
     * @param context Context in which we are creating this notification.
     * @param text Body text of the notification.
     * @param organizationId if empty, the default group is used
     * @param launchIntent The intent to run when the notification is tapped.
     */
    public static void showNotificationWithIntent(@NonNull Context context,
                                                  @NonNull String text,
                                                  String organizationId,
                                                  @NonNull Intent launchIntent) {
        organizationId = getOrganizationIdForFcmNotificationListeners(organizationId);

        // The same id is used for the PendingIntent request code and for posting, so both stay
        // paired for this notification.
        int notificationId = randomNotificationId();
        Notification notification = buildNotificationWithoutMap(context, ensureHealthDataChannel(context), organizationId,
                false, notificationId, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT,
                MyChartManager.getApplicationName(context), text, true, false,
                null);

        // The random UUID tag together with the random id keeps each of these notifications
        // separate, even if two random ids happen to be equal.
        postNotification(context, randomUuid(), notificationId, notification);
    }

    /**
     * @param context Context in which we are creating this notification.
     * @param text message for the notification body
     * @param organizationId if empty, the default group is used
     */
    public static void showNotificationWithActions(@NonNull Context context,
                                                   @NonNull String text,
                                                   String organizationId,
                                                   @NonNull Map<String, String> actionTextToAction) {
        organizationId = getOrganizationIdForFcmNotificationListeners(organizationId);

        int notificationId = randomNotificationId();
        Notification notification = buildNotification(context, ensureHealthDataChannel(context), organizationId,
                false, notificationId, null, null,
                MyChartManager.getApplicationName(context), text, actionTextToAction, true, false,
                null);

        postNotification(context, randomUuid(), notificationId, notification);
    }

    /**
     * Shows the health links notification.
     * @param context Context in which we are creating this notification.
     * @param text Body text of the notification.
     * @param organizationId if empty, the default group is used
     */
    public static void showHealthLinks(@NonNull Context context,
                                       @NonNull String text,
                                       String organizationId) {
        Intent startHealthLinksIntent = new Intent(context, HealthLinksActivity.class);

        showNotificationWithIntent(context, text, organizationId, startHealthLinksIntent);
    }

    /**
     * Shows a Health Connect sync error, opening the health links screen when tapped.
     * @param context Context in which we are creating this notification.
     * @param status The status that is mapped to the name shown in the message.
     * @param organizationId Organization the status is associated with.
     */
    public static void showHealthConnectSyncError(@NonNull Context context, Integer status,
                                                  String organizationId) {
        String row = epic.mychart.android.library.externalaccounts.shared.supportclasses.HealthReadingMapper.getRowName(status, context);
        String application = MyChartManager.getApplicationName(context);
        String text = context.getString(R.string.wp_health_connect_sync_security_exception_message, application, row);

        showHealthLinks(context, text, organizationId);
    }

    /**
     * Shows a community update notification with success, error, and completion elements
     * @param context the current context
     * @param workPatientOrgName the name of the current work patient org
     * @param providersListSuccess a string of the providers that successfully updated, separated by commas
     * @param providersListError a string of the providers that errored updating, separated by commas
     * @param currentOrgId the id of the org the notification belongs to
     * @param groupId the id of this set of providers notifications
     * @param deepLinkId the deep link to redirect the user to the desired page
     */
    public static void showCommunityUpdateNotification(@NonNull Context context,
                                                       @NonNull String workPatientOrgName,
                                                       @NonNull String providersListSuccess,
                                                       @NonNull String providersListError,
                                                       @NonNull String currentOrgId,
                                                       @NonNull String groupId,
                                                       @NonNull String deepLinkId) {
        boolean successListEmpty = StringUtils.isNullOrWhiteSpace(providersListSuccess);
        boolean errorListEmpty = StringUtils.isNullOrWhiteSpace(providersListError);
        if (successListEmpty && errorListEmpty) {
            return;
        }

        String message;
        // In the error branches this intent gets no extras, so the tap only opens
        // NotificationActivity.
        Intent startTermsIntent = new Intent(context, NotificationActivity.class);
        // The branches are: the success list is empty (all failed), both lists are filled (mixed),
        // or only the success list is filled (all succeeded). The case where both are empty has
        // already returned.
        if (successListEmpty || !errorListEmpty) {
            if (successListEmpty) {
                //All orgs failed
                message = context.getString(R.string.wp_community_update_complete_with_error_notification_title,
                        workPatientOrgName,
                        providersListError,
                        currentOrgId,
                        context.getString(R.string.wp_community_tap_view_view_message));
            } else {
                //Some orgs succeeded, some failed
                message = context.getString(R.string.wp_community_update_complete_with_success_and_error_notification_title,
                        workPatientOrgName,
                        providersListSuccess,
                        providersListError,
                        currentOrgId,
                        context.getString(R.string.wp_community_tap_view_view_message));
            }
        } else {
            //All orgs succeeded
            message = context.getString(R.string.wp_community_update_complete_notification_title,
                    workPatientOrgName,
                    providersListSuccess,
                    currentOrgId,
                    context.getString(R.string.wp_community_tap_view_view_message));

            // A success list with no comma is treated as a single provider. Only then, and only
            // with a current server, does the tap carry the wprid, deep link and orgid extras.
            boolean containsOnlyOneProvider = !providersListSuccess.contains(",");

            boolean hasContext = WebServer.currentServer != null;

            if (containsOnlyOneProvider && hasContext) {
                startTermsIntent.putExtra("H2GPPAsynNotifications", true);
                startTermsIntent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#wprid", groupId);
                startTermsIntent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#deeplinkurl", deepLinkId);
                startTermsIntent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#orgid", WebServer.currentServer.getOrgId());
            }
        }

        int notificationId = randomNotificationId();
        // The group key comes from getCurrentOrgId(). The currentOrgId parameter is only used
        // inside the message text.
        Notification notification = buildNotificationWithoutMap(context, ensureGeneralChannel(context), getCurrentOrgId(),
                Boolean.FALSE,
                notificationId, startTermsIntent,
                PendingIntent.FLAG_CANCEL_CURRENT,
                MyChartManager.getApplicationName(context), message,
                true, false,
                null);
        postNotification(context, randomUuid(), notificationId, notification);
    }

    /**
     * Builds and displays an application error notification.
     * @param context Context in which we are creating this notification.
     * @param notificationType The channel ID of the notification.
     * @param text Body text of the notification.
     */
    public static void showApplicationErrorNotification(@NonNull Context context,
                                                        @NonNull String notificationType,
                                                        @NonNull String text,
                                                        @Nullable String organizationID) {
        Intent startActivityIntent = new Intent(context, NotificationActivity.class);
        startActivityIntent.putExtra("ApplicationError", true);
        if (!StringUtils.isNullOrWhiteSpace(organizationID)) {
            startActivityIntent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#orgid", organizationID);
        }

        // Only null falls back to the current org id. An empty string is kept as the group key,
        // although the orgid extra above was skipped for it.
        String existingDomainOrNewApp =
                organizationID == null
                        ? getCurrentOrgId()
                        : organizationID;

        // A fixed id means each new application error replaces the previous one instead of
        // stacking.
        int notificationId = 50004;

        Notification notification = buildNotificationWithoutMap(context, notificationType, existingDomainOrNewApp, Boolean.FALSE,
                notificationId, startActivityIntent,
                PendingIntent.FLAG_CANCEL_CURRENT,
                MyChartManager.getApplicationName(context), text,
                true, false,
                null);
        notifyWithDefaultGroup(context, notificationId, notification);
    }

    /**
     * Builds and displays a general notification that opens the health links screen.
     * @param context Context in which we are creating this notification.
     * @param text Body text of the notification.
     * @param organizationId if empty, the default group is used
     */
    public static void showHealthLinksNotification(@NonNull Context context,
                                @NonNull String text,
                                @Nullable String organizationId) {
        organizationId = getOrganizationIdForFcmNotificationListeners(organizationId);

        Intent startHealthLinksIntent = new Intent(context, HealthLinksActivity.class);
        // A fixed id means each health links notification replaces the previous one.
        int notificationId = 50000;

        Notification notification = buildNotificationWithoutMap(context, ensureGeneralChannel(context), organizationId, Boolean.FALSE,
                notificationId, startHealthLinksIntent,
                PendingIntent.FLAG_CANCEL_CURRENT,
                MyChartManager.getApplicationName(context), text,
                true, false,
                null);
        notifyWithDefaultGroup(context, notificationId, notification);
    }

    /**
     * Returns a notification object with the appropriate channel information.
     * @param context Context in which we are creating this notification.
     * @param notificationType The channel ID of the notification.
     * @param notificationId An integer which represents this notification uniquely.
     * @param notifyIntent The intent that the notification should run when tapped.
     * @param pendingIntentFlags The flags for the notification's pending intent.
     * @param title The notification's title (longer text).
     * @param text The notification's body text (shorter text).
     * @return The created notification.
     */
    public static Notification createNotification(@NonNull Context context,
                                                  @NonNull String notificationType,
                                                  String organizationID,
                                                  int notificationId,
                                                  Intent notifyIntent,
                                                  int pendingIntentFlags,
                                                  @NonNull String title,
                                                  @NonNull String text) {
        return buildNotificationWithoutMap(context, notificationType, organizationID, Boolean.FALSE, notificationId,
                notifyIntent,
                pendingIntentFlags, title, text,
                true, false,
                null);
    }

    /**
     * Uses the received Remote Message to build a Notification, which it then uses to display a notification.
     * @param context Context in which we are creating this notification.
     * @param notificationType The channel ID of the notification.
     * @param notificationId An integer which represents this notification uniquely.
     * @param pendingIntentFlags The flags for the notification's pending intent.
     * @param title The notification's title (longer text).
     * @param text The notification's body text (shorter text).
     * @param remoteMessage The received Remote Message object.
     */
    public static void showRemoteMessageNotification(@NonNull Context context,
                                                     @NonNull String notificationType,
                                                     int notificationId,
                                                     int pendingIntentFlags,
                                                     @NonNull String title,
                                                     @NonNull String text,
                                                     RemoteMessage remoteMessage) {
        Intent notifyIntent = NotificationIntents.fromRemoteMessage(context, remoteMessage);
        String organizationID = extractCustomerId(remoteMessage);

        Notification notification = createNotification(context, notificationType, organizationID,
                notificationId, notifyIntent, pendingIntentFlags, title, text);
        notifyWithDefaultGroup(context, notificationId, notification);
    }

    /**
     * Builds and displays a notification with the appropriate channel information.
     * @param context Context in which we are creating this notification.
     * @param notificationType The channel ID of the notification.
     * @param notificationId An integer which represents this notification uniquely.
     * @param notifyIntent The intent that the notification should run when tapped.
     * @param pendingIntentFlags The flags for the notification's pending intent.
     * @param title The notification's title (longer text).
     * @param text The notification's body text (shorter text).
     */
    public static void showNotificationWithGroup(@NonNull Context context,
                                                 int notificationId,
                                                 @NonNull String notificationType,
                                                 String organizationID,
                                                 Intent notifyIntent,
                                                 int pendingIntentFlags,
                                                 String title,
                                                 String text) {
        Notification notification = createNotification(context, notificationType, organizationID, notificationId, notifyIntent, pendingIntentFlags,
                title, text);
        notifyWithDefaultGroup(context, notificationId, notification);
    }

    /**
     * Builds and displays a notification in the general channel for the current organization.
     * @param context Context in which we are creating this notification.
     * @param notificationId An integer which represents this notification uniquely.
     * @param notifyIntent The intent that the notification should run when tapped.
     * @param pendingIntentFlags The flags for the notification's pending intent.
     * @param title The notification's title (longer text).
     * @param text The notification's body text (shorter text).
     */
    public static void showNotificationDefault(@NonNull Context context,
                                                 int notificationId,
                                                 Intent notifyIntent,
                                                 int pendingIntentFlags,
                                                 String title,
                                                 String text) {
        showNotificationWithGroup(context, notificationId, ensureGeneralChannel(context), getCurrentOrgId(),
                notifyIntent, pendingIntentFlags,
                title, text);
    }

    /**
     * Creates a group summary notification for a given group, titled with the organization's name.
     * @param context Context in which we are creating this notification.
     * @param notificationType Type of notification being created - this should be the same notification type of the other notifications in this group.
     * @param groupKey String identifying the group for which this summary notification will be created.
     * @return The created notification.
     */
    private static Notification createGroupSummary(@NonNull Context context,
                                                   @NonNull String notificationType,
                                                   @NonNull String groupKey) {
        String tenantId = getOrgName(groupKey);

        Intent notifyIntent = new Intent(context, NotificationActivity.class);
        notifyIntent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#orgid", groupKey);
        notifyIntent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#isGroupSummary", true);

        // This id must match the one postGroupSummary and cancelGroupIfSingle compute from the
        // same key, or the summary could not be replaced or cancelled.
        int notificationId = notificationIdFor(groupKey);

        Notification groupSummaryNotification = buildNotificationWithoutMap(context, notificationType, groupKey,
                Boolean.TRUE,
                notificationId, notifyIntent,
                PendingIntent.FLAG_CANCEL_CURRENT,
                tenantId, tenantId, false, false,
                null);
        return groupSummaryNotification;
    }

    /**
     * Refresh all groups and their group summaries.
     * @param context the application context
     */
    public static void refreshAllGroups(@NonNull Context context) {
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager == null) {
            return;
        }
        Set<String> existingGroupKeys = new HashSet<>();
        for (Notification notification : getActiveNotifications2(context)) {
            // The set removes duplicate keys, so each group is refreshed once. A null key from
            // ungrouped notifications is ignored by postGroupSummary.
            existingGroupKeys.add(notification.getGroup());
        }
        existingGroupKeys.forEach(groupKey -> refreshGroup(context,groupKey));
    }


    /**
     * Refresh the group summary of a specific group.
     * @param context the group context
     * @param groupKey the group's key
     */

    private static void refreshGroup(@NonNull Context context, String groupKey) {
        postGroupSummary(context, groupKey);
    }

    /**
     * Posts an appropriate group summary notification for a given group key.
     * @param context application context
     * @param groupKey string representing a single group
     */
    private static void postGroupSummary(@NonNull Context context, String groupKey) {
        // Null or empty keys have no group to summarize.
        if (StringUtils.isNullOrEmpty(groupKey)) { return; }

        //Don't create summary if there's only one notification
        if (countGroupNotifications(context, groupKey) < 2) { return; }

        if (hasGroupSummary(context, groupKey)) {
            Optional<Notification> summaryOpt = Arrays.stream(getGroupNotifications(context, groupKey)) // filter active notification
                    .filter(NotificationUtil::isGroupSummary).findFirst(); //find group summary
            // The summary is reposted only when it is missing or when its title no longer matches
            // the current organization name. This keeps repeated posts from replacing an
            // up-to-date summary.
            if (summaryOpt.isPresent() && getOrgName(groupKey).equals(summaryOpt.get().extras.getString(Notification.EXTRA_TITLE))) {
                // group summary exists and the title has not changed
                return;
            }
        }

        //create group summary if missing or outdated
        String notificationType = ensureGeneralChannel(context);
        Notification groupSummary = createGroupSummary(context, notificationType, groupKey);

        int notificationId = notificationIdFor(groupKey);
        // Summaries are posted without a tag under the id derived from the group key. Reposting
        // for the same group therefore replaces the old summary instead of adding a second one.
        notifyManager(context, null, notificationId, groupSummary);
    }

    /**
     * Cancel group summary for all single groups to prevent them from "sticking around".
     * @param context the application context
     */
    public static void cancelSingleGroupNotifications (Context context) {
        Notification[] activeNotifications = getActiveNotifications2(context);

        Map<String, Integer> groupCounts = new HashMap<>();

        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager == null) { return; }

        for(Notification notification : activeNotifications) {
            // Notifications without a group are counted under a null key. Their derived id is the
            // 60000 fallback.
            groupCounts.merge(notification.getGroup(), 1, Integer::sum);
        }

        groupCounts.forEach((key, value) -> cancelGroupIfSingle(notificationManager, key, value));

    }

    /**
     * Cancels the group summary of a group with at most one notification.
     * @param notificationManager The notification manager.
     * @param key group key
     * @param value the number of notifications posted to that group (+ possible group summary)
     */
    private static void cancelGroupIfSingle(NotificationManager notificationManager, String key, Integer value) {
        // The value counts every active notification in the group, including its summary. A count
        // of 1 means only a lone child or a lone summary remains, and that group's summary id is
        // cancelled.
        if (value > 1) { return; }
        int notificationId = notificationIdFor(key);

        notificationManager.cancel(notificationId);
    }

    /**
     * Checks a given notification to see if it is a group summary.
     * @param notification the notification object
     * @return boolean for whether the notification object is a group summary
     */
    private static boolean isGroupSummary(Notification notification) {
        // A summary is recognized only by FLAG_GROUP_SUMMARY, which the builder sets for
        // notifications built as group summaries.
        return (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
    }

    /**
     * Checks if a given notification is in a certain group.
     * @param groupKey The group key for which we are searching.
     * @param notification The notification for which we are searching.
     * @return boolean for whether the notification is in the group.
     */
    private static boolean isInGroup(String groupKey, Notification notification) {
        // Objects.equals lets a null key match notifications without a group.
        return Objects.equals(notification.getGroup(), groupKey);
    }

    /**
     * Returns active group notifications for a given group key.
     * @param context application context
     * @param groupKey string representing a single group
     * @return array of active notifications for that group key
     */
    private static Notification[] getGroupNotifications(@NonNull Context context, String groupKey) {
        return Arrays.stream(getActiveNotifications2(context))
                .filter(n -> isInGroup(groupKey, n)).toArray(Notification[]::new);
    }

    /**
     * Returns the number of notification in a group
     * @param context the application context
     * @param groupKey the group key
     * @return the number of notifications in a group
     */
    private static int countGroupNotifications(@NonNull Context context, String groupKey) {
        return getGroupNotifications(context, groupKey ).length;
    }

    /**
     * Returns true and false depending on whether or not there is already a group summary for a given group key.
     * @param context application context
     * @param groupKey string representing a single group
     * @return boolean for whether or not there is an existing group summary
     */
    private static boolean hasGroupSummary(@NonNull Context context, String groupKey) {
        return Arrays.stream(getGroupNotifications(context, groupKey)).anyMatch(NotificationUtil::isGroupSummary);
    }

    /**
     * Refreshes the group summary of the group that a posted notification is in.
     * @param context the application context
     * @param notification the notification object
     */
    private static void refreshGroupNotification(@NonNull Context context, Notification notification) {
        //notification not in group, return
        if (notification.getGroup() == null ) { return; }

        postGroupSummary(context, notification.getGroup());
    }

    /**
     * Returns an integer key for a notification based on its group(org) ID.
     * @param string the string representing the group
     * @return integer id for notification
     */
    private static int notificationIdFor(String string) {
        try {
            int number = Integer.parseInt(string);
            // The group key becomes an id in the range above 60000, so summaries don't collide
            // with the fixed 5000x ids. For example, "1234" gives 1234 + 60000 + 1 = 61235, and
            // "0" gives 60001. Any key that is not a plain integer, such as "epic.mychart", falls
            // back to 60000, so every such group shares one summary id.
            number = number + 60000 + 1;
            return number;
        } catch (NumberFormatException nfe) {
            //just provide a fallback ID
            return 60000;
        }
    }

    /**
     * Returns a random ID for a notification.
     * @return integer representing the ID of a notification
     */
    private static int randomNotificationId() {
        Random random = new Random();
        // The result covers the full int range, including negative values and zero.
        return random.nextInt();
    }

    /**
     * Creates a random UUID used as a notification tag.
     * @return unique id
     */
    private static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Posts a given notification and refreshes its group summary.
     * @param context application context
     * @param notificationId the integer ID of the notification
     * @param notification notification object
     */
    private static void postNotification(@NonNull Context context, String notificationUuid, int notificationId, Notification notification) {
        notifyManager(context, notificationUuid, notificationId, notification);
        // The group summary is checked after the notification is posted, so the new notification
        // is already included in the group count.
        refreshGroupNotification(context, notification);
    }

    /**
     * Posts a notification without a tag.
     * @param context the application context.
     * @param notificationId the unique id of the notification
     * @param notification the actual notification object
     */
    private static void notifyWithDefaultGroup(@NonNull Context context, int notificationId, Notification notification) {
        // A null tag means the id alone identifies the notification. Posting again with the same
        // fixed id replaces the earlier one.
        postNotification(context, null, notificationId, notification);
    }

    /**
     * Hands the notification to the system notification manager, if there is one.
     */
    private static void notifyManager(@NonNull Context context, String uuid, int notificationId, @NonNull Notification notification) {
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager != null) {
            // A null uuid posts without a tag. A notification with the same tag and id replaces
            // the existing one.
            notificationManager.notify(uuid, notificationId, notification);
        }
    }

    /**
     * Removes every notification this app has posted.
     */
    public static void clearNotifications(@NonNull Context context) {
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    @Nullable
    public static NotificationManager getNotificationManager(@NonNull Context context) {
        // This can be null when the service is unavailable, so callers check before using it.
        return context.getSystemService(NotificationManager.class);
    }

    /**
     * Returns an array of all the active notifications.
     * @param context The application or activity context.
     * @return The active notifications.
     */
    private static Notification[] getActiveNotifications2(@NonNull Context context) {
        NotificationManager notificationManager = getNotificationManager(context);
        StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
        return Arrays.stream(statusBarNotifications).map(StatusBarNotification::getNotification).toArray(Notification[]::new);
    }

    /**
     * Helper method to ensure that the bluetooth notification channel exists, and it if doesn't, create it.
     * @param context The application or activity context.
     * @return The string ID associated with the bluetooth channel.
     */
    public static String ensureBluetoothChannel(@NonNull Context context) {
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager == null) {
            // Without a notification manager an empty channel id is returned. Callers still build
            // a notification, but notifyManager will not post it.
            return "";
        }

        // The channel is only created when it is absent, so its settings are applied once. Later
        // changes here do not alter an existing channel on the device.
        if (notificationManager.getNotificationChannel(NotificationChannelIDs.BLUETOOTH) == null) {
            NotificationChannel bluetoothChannel = new NotificationChannel(
                    NotificationChannelIDs.BLUETOOTH, context.getString(R.string.wp_bluetooth_service_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
            bluetoothChannel.setDescription(context.getString(R.string.wp_bluetooth_service_notification_channel_description));
            bluetoothChannel.enableLights(false);
            bluetoothChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            bluetoothChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(bluetoothChannel);
        }

        return NotificationChannelIDs.BLUETOOTH;
    }

    /**
     * Helper method to ensure that the appointment arrival notification channel exists, and it if doesn't, create it.
     * @param context The application context.
     * @return The string ID associated with the arrival channel.
     */
    public static String ensureArrivalChannel(@NonNull Context context) {
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager == null) {
            return "";
        }

        if (notificationManager.getNotificationChannel(NotificationChannelIDs.ARRIVAL) == null) {
            NotificationChannel arrivalNotificationChannel = new NotificationChannel(
                    NotificationChannelIDs.ARRIVAL, context.getString(R.string.wp_appointment_arrival_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT
            );
            arrivalNotificationChannel.setDescription(context.getString(R.string.wp_appointment_arrival_notification_channel_description));
            arrivalNotificationChannel.setShowBadge(true);
            // A pattern of a single zero entry, together with the null sound, keeps arrival
            // notifications silent.
            arrivalNotificationChannel.setVibrationPattern(new long[] { 0 });
            arrivalNotificationChannel.setSound(null, null);
            // VISIBILITY_SECRET hides arrival notifications on the lock screen entirely, unlike
            // the private visibility used by the other channels.
            arrivalNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(arrivalNotificationChannel);
        }

        return NotificationChannelIDs.ARRIVAL;
    }

    /**
     * Helper method to ensure that the general notification channel exists, and it if doesn't, create it.
     * @param context The application context.
     * @return The string ID associated with the general channel.
     */
    public static String ensureGeneralChannel(@NonNull Context context) {
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager == null) {
            return "";
        }

        if (notificationManager.getNotificationChannel(NotificationChannelIDs.GENERAL) == null) {
            NotificationChannel generalNotificationChannel = new NotificationChannel(
                    NotificationChannelIDs.GENERAL, context.getString(R.string.wp_general_notification_category_name), NotificationManager.IMPORTANCE_DEFAULT);
            generalNotificationChannel.enableLights(false);
            generalNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            generalNotificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(generalNotificationChannel);
        }

        return NotificationChannelIDs.GENERAL;
    }

    /**
     * Helper method to ensure that the todo notification channel exists, and it if doesn't, create it.
     * @param context The application context.
     * @return The string ID associated with the todo channel.
     */
    public static String ensureTodoChannel(@NonNull Context context) {
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager == null) {
            return "";
        }

        if (notificationManager.getNotificationChannel(NotificationChannelIDs.TODO) == null) {
            NotificationChannel bluetoothNotificationChannel = new NotificationChannel(
                    NotificationChannelIDs.TODO, context.getString(R.string.wp_todo_notification_category_name), NotificationManager.IMPORTANCE_DEFAULT
            );
            bluetoothNotificationChannel.enableLights(false);
            bluetoothNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            bluetoothNotificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(bluetoothNotificationChannel);
        }

        return NotificationChannelIDs.TODO;
    }

    /**
     * Helper method to ensure that the video call waiting room notification channel exists, and it if doesn't, create it.
     * @param context The application context.
     * @return The string ID associated with the video visit channel.
     */
    private static String ensureVideoVisitChannel(@NonNull Context context) {
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager == null) {
            return "";
        }

        if (notificationManager.getNotificationChannel(NotificationChannelIDs.VIDEO_VISIT) == null) {
            NotificationChannel videoVisitChannel = new NotificationChannel(
                    NotificationChannelIDs.VIDEO_VISIT, context.getString(R.string.wp_videovisit_notification_category_name), NotificationManager.IMPORTANCE_LOW);
            videoVisitChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            videoVisitChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(videoVisitChannel);
        }

        return NotificationChannelIDs.VIDEO_VISIT;
    }

    /**
     * Helper method to ensure that the health data notification channel exists, and it if doesn't, create it.
     * @param context The application context.
     * @return The string ID associated with the health data notification channel.
     */
    public static String ensureHealthDataChannel(@NonNull Context context) {
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager == null) {
            return "";
        }

        if (notificationManager.getNotificationChannel(NotificationChannelIDs.HEALTH_DATA) == null) {
            NotificationChannel healthDataNotificationChannel = new NotificationChannel(
                    NotificationChannelIDs.HEALTH_DATA, context.getString(R.string.wp_health_data_notification_category_name), NotificationManager.IMPORTANCE_HIGH);
            healthDataNotificationChannel.enableLights(false);
            healthDataNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            healthDataNotificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(healthDataNotificationChannel);
        }

        return NotificationChannelIDs.HEALTH_DATA;
    }


    public static Notification createBluetoothNotification(
            @NonNull Context applicationContext, String organizationID
    ) {
        organizationID = getOrganizationIdForFcmNotificationListeners(organizationID);


        int notificationId = 50006;
        String titleText = applicationContext.getString(R.string.wp_bluetooth_service_notification_title);
        String contentText =
                applicationContext.getString(
                        R.string.wp_bluetooth_service_notification_message,
                        MyChartManager.getApplicationName(applicationContext)
                );

        // As with the arrival notification, there is no tap intent and the id is fixed, so only
        // one of these is shown at a time.
        return buildNotificationWithoutMap(applicationContext, ensureBluetoothChannel(applicationContext), organizationID, Boolean.FALSE, notificationId,
                null, 0,
                titleText, contentText, false, true,
                R.drawable.wp_icon_bluetooth);
    }

    /**
     * Branded apps and a missing server list both yield "". A group summary then shows an empty
     * title.
     */
    private static String getOrgName(String org) {
        // branded apps have no org name to display
        if (MyChartManager.isBrandedApp()) {
            return "";
        }

        // no web server list available
        WebServerList loginConf = PhonebookLoader.getCachedPhonebook();
        if (loginConf == null) {
            return "";
        }
        Optional<WebServer> first = Optional.empty();

        // org id not listed as is
        if (!OrganizationIds.getAll().contains(org)) {
            // see if there's a loosely matching listed org id
            String tenant = OrganizationIds.getAll().stream()
                    .filter(alt -> isSameOrgId(org, alt))
                    .findFirst().orElseGet(String::new);

            if (!StringUtils.isNullOrEmpty(tenant)) {
                // find the server with the matching org id
                first = loginConf.getServers().stream()
                        .filter(t -> matchesOrgId(tenant, t))
                        .findFirst();
            }
        }
        // org not found, search by the org id itself
        if (!first.isPresent()) {
            first = loginConf.getServers().stream().filter(s -> matchesOrgIdDirect(org, s)).findFirst();
        }
        // org not found, search loosely
        if (!first.isPresent()) {
            first = loginConf.getServers().stream().filter(s -> matchesOrgIdLoose(org, s)).findFirst();
        }

        // An org that matches nothing gives "", which postGroupSummary also compares against the
        // existing summary title.
        String name = first.map(WebServer::getOrganizationName) // try to get org name
                .orElse(""); // we have nothing
        return name;
    }

    private static boolean isSameOrgId(String a, String b) {
        return StringUtils.areEquivalent(b, a);
    }

    private static boolean matchesOrgIdDirect(String org, WebServer webServer) {
        return webServer.getOrgId().equals(org);
    }

    private static boolean matchesOrgIdLoose(String org, WebServer webServer) {
        return StringUtils.areEquivalent(webServer.getOrgId(), org);
    }

    private static boolean matchesOrgId(String potentialOrg, WebServer webServer) {
        return webServer.getOrgId().equals(potentialOrg);
    }

    /**
     * parses/retrieves debug data from a push notification.
     *
     * @param debugInfo the JSONObject containing debug info.
     * @return a PushLinkInfo object containing the debug info to be used for deep linking.
     */
    public static PushNotificationDeepLinkLoader.PushLinkInfo parseDebugConfig(JSONObject debugInfo) {
        IApplicationComponentAPI applicationComponent = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        // Debug links are refused only when the application component exists and reports debug as
        // disabled. A missing component lets parsing continue.
        if (applicationComponent != null && !applicationComponent.isDebugEnabled()) {
            return null;
        }

        try {
            // A missing or JSON-null DEBUG_url means there is no debug link. DEBUG_focusWPR is
            // required once the url is present, and its absence ends in the catch.
            if (debugInfo.isNull("DEBUG_url")) {
                return null;
            }

            String url = debugInfo.getString("DEBUG_url");
            String wprId = debugInfo.getString("DEBUG_focusWPR");
            // The failure simulation defaults to off. Only the exact string "1" turns it on.
            String failedDetails = "0";

            if (!debugInfo.isNull("DEBUG_simulateFailedDetailsService")) {
                failedDetails = debugInfo.getString("DEBUG_simulateFailedDetailsService");
            }

            return new PushNotificationDeepLinkLoader.PushLinkInfo(url, wprId, failedDetails.equals("1"));
        } catch (JSONException e) {
            // A malformed debug block is logged and treated as no link, rather than being thrown.
            Log.e(JSONException.class.getSimpleName(),e.toString());
            return null;
        }
    }

    public static String getCurrentOrgId() {
        if (MyChartManager.isBrandedApp()) {
            return "epic.mychart";
        }

        // Branded apps, and a missing current server, both use the default key "epic.mychart".
        // Otherwise the normalized current server org id is used.
        return WebServer.currentServer == null ? "epic.mychart" : StringUtils.normalize(WebServer.currentServer.getOrgId());
    }

    private static String extractCustomerId(RemoteMessage remoteMessage) {
        // Without a "payload" entry, or with a payload that is not valid JSON or has no
        // customerID, the default key is returned.
        String payload = remoteMessage.getData().get("payload");
        if (payload != null) {
            try {
                JSONObject json = new JSONObject(payload);
                // The group key is the part after the last dash. For example, "abc-123" gives
                // "123". A customerID with no dash, or one ending in a dash, gives "".
                return getSuffixAfterDash(json.getString("customerID"));
            } catch (JSONException e) {
                System.err.println(e.getMessage());
                return "epic.mychart";
            }
        } else {
            return "epic.mychart";
        }
    }

    // Falls back to the default group key when no organization is given.
    private static String getOrganizationIdForFcmNotificationListeners(String organizationId) {
        // Null or empty input maps to "epic.mychart". Any value is then passed through
        // StringUtils.normalize, so callers get the same form of key as getCurrentOrgId returns.
        return StringUtils.normalize(StringUtils.isNullOrEmpty(organizationId) ? "epic.mychart" : organizationId);
    }

    /**
     * Grab everything after the delimiter '-' from a given string.
     * @param input The string on which to perform this operation.
     * @return the found suffix.
     */
    public static String getSuffixAfterDash(String input) {
        // Only the last dash counts. "a-b-c" gives "c", "abc" gives "", and "x- " gives "" because
        // a blank suffix is cleared.
        int lastIndex = input.lastIndexOf('-');
        String suffix = "";
        if (lastIndex >= 0) {
            suffix = input.substring(lastIndex + 1);
        }
        if (StringUtils.isNullOrWhiteSpace(suffix)) {
            suffix = "";
        }
        return suffix;
    }

    protected interface NotificationChannelIDs {
        String BLUETOOTH = "wp_bluetooth_notification_channel";
        String TODO = "wp_todo_notification_channel";
        String VIDEO_VISIT = "wp_video_visit_notification_channel";
        String GENERAL = "wp_general_notification_channel";
        String ARRIVAL = "wp_appt_arrival_notification_channel";
        String HEALTH_DATA = "wp_health_data_notification_channel";
    }
}
