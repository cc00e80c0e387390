/*
 * Shows a mixed list of FlowsheetSectionHeader and Flowsheet entries as plain TextViews built in
 * code. getItemViewType chooses header or flowsheet by the entry's class, and onCreateViewHolder
 * styles each view for that type. onBindViewHolder sets the text, and for a flowsheet adds a tap
 * that starts ComponentActivity with its FlowsheetReadingsFragment.
 */
package epic.mychart.android.library.trackmyhealth.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.util.List;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.trackmyhealth.fragments.FlowsheetReadingsFragment;
import epic.mychart.android.library.trackmyhealth.models.Flowsheet;
import epic.mychart.android.library.trackmyhealth.ui.sectionheaders.FlowsheetSectionHeader;

/**
 * The flowsheet list: section headers and flowsheets, in the order given. Tapping a flowsheet opens its readings.
 */
public class FlowsheetListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FLOWSHEET = 1;

    /**
     * The caller's list itself, not a copy; every count and bind reads it directly.
     */
    private final List<?> entries;

    /**
     * @param entries {@link FlowsheetSectionHeader}s and {@link Flowsheet}s
     */
    public FlowsheetListAdapter(List<?> entries) {
        this.entries = entries;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a header counts as a flowsheet, and onBindViewHolder casts it to
        // Flowsheet. The list must therefore hold only these two types.
        return entries.get(position) instanceof FlowsheetSectionHeader ? TYPE_HEADER : TYPE_FLOWSHEET;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        TextView view = new TextView(context);
        int padding = (int) UiUtil.convertDpToPixels(context, 16f);
        // With 16dp padding, a header gets 8dp at the bottom, which keeps it close to the
        // flowsheets it heads.
        view.setPadding(padding, padding, padding, viewType == TYPE_HEADER ? padding / 2 : padding);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (viewType == TYPE_HEADER) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        }
        // An empty anonymous subclass, because ViewHolder is abstract; all state lives in
        // itemView.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TextView view = (TextView) holder.itemView;
        Object entry = entries.get(position);
        if (entry instanceof FlowsheetSectionHeader) {
            // It returns without a click listener. Headers are recycled only into header holders,
            // so no flowsheet tap is left on one.
            view.setText(((FlowsheetSectionHeader) entry).getTitle());
            return;
        }
        Flowsheet flowsheet = (Flowsheet) entry;
        view.setText(flowsheet.getName());
        // The listener captures this position's flowsheet; binding the view again replaces it.
        view.setOnClickListener(v -> v.getContext().startActivity(
                ComponentActivity.makeIntent(v.getContext(), FlowsheetReadingsFragment.newInstance(flowsheet))));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }
}
