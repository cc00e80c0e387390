package epic.mychart.android.library.externalaccounts.shared.interfaces;

import androidx.annotation.Nullable;

import epic.mychart.android.library.customobjects.CustomObjectError;

/**
 * Told when the external account of a source has been loaded from the server (and cached).
 */
public interface ExternalAccountListener {
    void onLoaded();

    /**
     * The error may be null, so a failure can come with no details.
     */
    void onFailure(@Nullable CustomObjectError error);
}
