package epic.mychart.android.library.trackmyhealth.listeners;

import androidx.annotation.Nullable;

import java.util.List;

import epic.mychart.android.library.customobjects.CustomObjectError;
import epic.mychart.android.library.trackmyhealth.models.Flowsheet;

/**
 * Hears how loading the patient's flowsheets ended.
 */
public interface FlowsheetLoadListener {
    /**
     * The error is null when no patient is signed in, because then no request was made.
     */
    void onError(@Nullable CustomObjectError error);

    /**
     * The list is never empty here: a null or empty result goes to onEmpty.
     */
    void onFlowsheetsLoaded(List<Flowsheet> flowsheets);

    /** The patient has no flowsheets. */
    void onEmpty();
}
