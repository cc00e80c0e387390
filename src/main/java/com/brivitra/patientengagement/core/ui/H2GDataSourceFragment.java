package com.brivitra.patientengagement.core.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A pop-up listing the organizations a person's data comes from (or could not be loaded from).
 */
public class H2GDataSourceFragment extends DialogFragment {
    private static final String KEY_TITLE = "H2GDataSourceFragment.KEY_TITLE";
    private static final String KEY_NAMES = "H2GDataSourceFragment.KEY_NAMES";

    /**
     * @param dataSets               the organizations ({@link PEOrganizationInfo}; other items by their text)
     * @param showLinks, showIcons   how a richer pop-up would decorate the rows; the plain list has neither
     * @param isExternalOrganization whether the organizations are outside the signed-in one (the title says so)
     */
    public static H2GDataSourceFragment newInstance(@Nullable List<?> dataSets, @Nullable String title, boolean showLinks, boolean showIcons,
                                                    boolean isExternalOrganization) {
        // Names are worked out now and stored as strings, so the items themselves never have to be
        // Parcelable.
        ArrayList<String> names = new ArrayList<>();
        // A null list gives a pop-up with only the title and OK.
        if (dataSets != null) {
            for (Object dataSet : dataSets) {
                // A null item shows as the text "null" (String.valueOf).
                names.add(dataSet instanceof PEOrganizationInfo ? ((PEOrganizationInfo) dataSet).getOrganizationName() : String.valueOf(dataSet));
            }
        }
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putStringArrayList(KEY_NAMES, names);
        H2GDataSourceFragment fragment = new H2GDataSourceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Throws if the fragment was created without arguments.
        Bundle args = requireArguments();
        ArrayList<String> names = args.getStringArrayList(KEY_NAMES);
        // Missing names show no rows. With a null item listener, tapping a row just dismisses the
        // dialog.
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(KEY_TITLE))
                .setItems(names == null ? new String[0] : names.toArray(new String[0]), null)
                .setPositiveButton(R.string.wp_core_alert_ok, null)
                .create();
    }
}
