package epic.mychart.android.library.springboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Loads the springboard's menu again when the people the user can act for change.
 */
public class SpringboardBroadcastReceiver extends BroadcastReceiver {
    public static IntentFilter getIntentFilter() {
        // This action must match the sender's broadcast exactly, or the menu is never reloaded.
        return new IntentFilter("patientAccessesUpdated");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast's extras are not read; any matching broadcast reloads the whole menu.
        SpringboardHelper.reset();
    }
}
