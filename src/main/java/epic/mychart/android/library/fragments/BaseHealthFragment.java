package epic.mychart.android.library.fragments;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CustomObjectError;

/**
 * A screen of the health-data features that calls the organization's web services.
 */
public abstract class BaseHealthFragment extends Fragment {
    /**
     * A web service call of the screen failed.
     *
     * @param showAlert whether the user is told so in an alert
     */
    public void onWebServiceTaskFailed(@Nullable CustomObjectError error, boolean showAlert) {
        Context context = getContext();
        // An alert needs an attached context, so it is skipped when the fragment is detached, as
        // well as when none was asked for.
        if (!showAlert || context == null || !isAdded()) {
            return;
        }
        // Always the generic server error; the text of the error itself is never shown.
        new AlertDialog.Builder(context)
                .setMessage(R.string.wp_generic_servererror)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
