/*
 * Shows one flowsheet's readings as text lines in a scrolling column built in code. newInstance
 * stores the flowsheet's id and name as arguments. Each view creation sets the host's title and
 * loads the readings through FlowsheetLoader. Between onStart and onStop,
 * FlowsheetReadingsRefresher can trigger the same load again. Each load result replaces the list,
 * and results that arrive after the view is destroyed are dropped.
 */
package epic.mychart.android.library.trackmyhealth.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CustomObjectError;
import epic.mychart.android.library.fragments.BaseHealthFragment;
import epic.mychart.android.library.trackmyhealth.models.Flowsheet;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetLoader;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetReadingsRefresher;

/**
 * A flowsheet opened from the flowsheet list: its readings from the server, loaded again when new ones were synced.
 */
public class FlowsheetReadingsFragment extends BaseHealthFragment {
    /**
     * Argument keys: newInstance writes them, while onViewCreated and each load read them back.
     */
    private static final String KEY_ID = "FlowsheetReadingsFragment#id";
    private static final String KEY_NAME = "FlowsheetReadingsFragment#name";

    /**
     * The Runnable is made once and kept, so removeListener gets the same object addListener
     * added; a fresh method reference each time would not match in the refresher's set.
     */
    private final Runnable refreshListener = this::loadReadings;

    /**
     * Set only between onCreateView and onDestroyView; showReadings tests it for null.
     */
    @Nullable
    private LinearLayout readingsView;

    /**
     * Only the id and name are stored, not the Flowsheet, so a recreated fragment still has what
     * it needs to reload.
     */
    public static FlowsheetReadingsFragment newInstance(Flowsheet flowsheet) {
        FlowsheetReadingsFragment fragment = new FlowsheetReadingsFragment();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_ID, flowsheet.getId());
        arguments.putString(KEY_NAME, flowsheet.getName());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        readingsView = new LinearLayout(context);
        readingsView.setOrientation(LinearLayout.VERTICAL);
        // 16dp on all four sides, converted to pixels for this screen's density.
        int padding = (int) UiUtil.convertDpToPixels(context, 16f);
        readingsView.setPadding(padding, padding, padding, padding);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(readingsView);
        return scrollView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The title is set only when the host is an IComponentHost; a missing name gives an empty
        // title.
        if (getActivity() instanceof IComponentHost) {
            ((IComponentHost) getActivity()).setTitle(requireArguments().getString(KEY_NAME, ""));
        }
        // Runs on every view creation, so coming back from the back stack loads fresh readings.
        loadReadings();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A sync refresh reloads only while the fragment is started; one sent while stopped goes
        // unheard.
        FlowsheetReadingsRefresher.addListener(refreshListener);
    }

    @Override
    public void onStop() {
        // Removed before super.onStop so no refresh starts a load while the fragment is stopping.
        FlowsheetReadingsRefresher.removeListener(refreshListener);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Clearing it makes showReadings ignore a response that finishes after the view is gone.
        readingsView = null;
        super.onDestroyView();
    }

    private void loadReadings() {
        // Each call starts its own request; if loads overlap, whichever finishes last decides the
        // list shown.
        FlowsheetLoader.loadReadings(requireArguments().getString(KEY_ID), new FlowsheetLoader.ReadingsListener() {
            @Override
            public void onReadingsLoaded(List<FlowsheetReading> readings) {
                showReadings(readings);
            }

            @Override
            public void onError(@Nullable CustomObjectError error) {
                // The error can be null, for example when no patient is signed in and
                // FlowsheetLoader reports before any request.
                onWebServiceTaskFailed(error, true);
            }
        });
    }

    private void showReadings(List<FlowsheetReading> readings) {
        if (readingsView == null) {
            return;
        }
        // Old lines are removed first, so a reload replaces the list instead of adding to it.
        readingsView.removeAllViews();
        if (readings.isEmpty()) {
            // An empty list shows only this message, and the loop below then adds nothing.
            addLine(getString(R.string.wp_flowsheet_readings_empty));
        }
        for (FlowsheetReading reading : readings) {
            // A null unit adds no space: "Pulse: 72\n<instant>" against "Weight: 150
            // lb\n<instant>". The instant is shown as the server sent it.
            String unit = reading.getUnit() == null ? "" : " " + reading.getUnit();
            addLine(reading.getName() + ": " + reading.getValue() + unit + "\n" + reading.getInstantTaken());
        }
    }

    private void addLine(String text) {
        // Assumes readingsView is set; it is called only from showReadings after its null check.
        TextView line = new TextView(readingsView.getContext());
        line.setText(text);
        // Each line gets 8dp above and below, with no side padding, because the column already has
        // 16dp.
        int padding = (int) UiUtil.convertDpToPixels(line.getContext(), 8f);
        line.setPadding(0, padding, 0, padding);
        readingsView.addView(line);
    }
}
