package epic.mychart.android.library.externalaccounts.shared.interfaces;

import androidx.annotation.Nullable;

import epic.mychart.android.library.customobjects.CustomObjectError;

/**
 * Told when a device or source has been linked on the server.
 */
public interface LinkExternalAccountListener {
    void onSuccess(String linkId);

    /**
     * The error may be null, so a failure can come with no details.
     */
    void onFailure(@Nullable CustomObjectError error);
}
