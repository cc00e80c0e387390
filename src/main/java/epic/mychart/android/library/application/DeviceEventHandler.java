package epic.mychart.android.library.application;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.utilities.LocationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class will handle platform broadcast events.
 */


public class DeviceEventHandler extends BroadcastReceiver {

    /**
     * The list holds both the standard boot action and the quick boot power-on action, so
     * monitoring is rescheduled after either kind of device start.
     */
    private static final List<String> bootActions = new ArrayList<>(
            Arrays.asList(
                    Intent.ACTION_BOOT_COMPLETED,
                    "android.intent.action.QUICKBOOT_POWERON"
            )
    );

    /**
     * Scheduled monitoring does not survive a reboot, an app update or a loss of exact alarm
     * permission, so each of these broadcasts leads back to rescheduling everything.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // If the context or intent is null, then we don't have something we initially need to process.
        if(context == null || intent == null){
            return;
        }

        // If the action is null or empty, then we do not have any action for us to process.
        String action = intent.getAction();
        if(StringUtils.isNullOrEmpty(action)){
            return;
        }

        // Whether the event action warrants us to reschedule the monitoring.
        boolean shouldRescheduleNotifications = false;

        // If the intent is Intent.ACTION_BOOT_COMPLETED, or a quick boot action or the package was
        // updated; then we can simply reschedule.
        if(bootActions.contains(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equalsIgnoreCase(action)){
            shouldRescheduleNotifications = true;
        }

        // On Android 12 and later, if the action is the exact alarm permission change broadcast,
        // only reschedule when the required permission is present.
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && StringUtils.areEqual(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED, action)){
            // The permission broadcast fires on revocation as well as on grant, so the current
            // state is checked before rescheduling.
            if(LocationUtil.canScheduleExactAlarms(context)){
                shouldRescheduleNotifications = true;
            }
        }

        // If we need to reschedule, then do that here.
        if(shouldRescheduleNotifications){
            AppointmentArrivalMonitoringManager.rescheduleAll(context);
        }
    }
}
