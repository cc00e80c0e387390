package epic.mychart.android.library.externalaccounts.shared.interfaces;

import androidx.annotation.Nullable;

import epic.mychart.android.library.customobjects.CustomObjectError;

/**
 * Told when a device or source has been unlinked on the server.
 */
public interface UnlinkExternalAccountListener {
    void onSucceeded();

    /**
     * The error may be null, so a failure can come without details.
     */
    void onFailure(@Nullable CustomObjectError error);
}
