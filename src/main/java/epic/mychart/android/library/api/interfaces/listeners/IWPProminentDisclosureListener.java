package epic.mychart.android.library.api.interfaces.listeners;

import android.content.Context;

/**
 * Set by the hosting application to show its own prominent disclosures before the app asks for permissions.
 */
public interface IWPProminentDisclosureListener {
    /** Told whether the user allowed the use the disclosure describes. */
    interface IWPOnProminentDisclosureCompleted {
        /**
         * This reports the user's answer after handleProminentDisclosure returned true.
         */
        void onCompleted(boolean didAllow);
    }

    /**
     * @return true when the application shows a disclosure for {@code permissions}; it then reports to {@code callback}
     */
    boolean handleProminentDisclosure(Context context, String[] permissions, IWPOnProminentDisclosureCompleted callback);
}
