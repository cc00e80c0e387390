/*
 * Shows the selected person's quick links as a horizontally scrolling row of buttons, read from
 * the MenusLiveModel's quick-link map keyed by person identifier. bind supplies the model and user
 * context, and setSelectedPerson supplies the person. Each of those calls rebuilds the row, which
 * stays empty until all three are set. The view starts invisible; setShown fades it and then
 * reports the row's height through updatePosition, which reports zero while the view isn't
 * visible. Once setRecyclerView has been called, the listener also hears of every feed scroll.
 */
package com.brivitra.patientengagement.homepage.menu.quicklink;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.menu.FeatureMenuItem;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;

import java.util.List;
import java.util.Map;

/**
 * The selected person's quick links, in a row below the header, over which the feed scrolls.
 */
public class QuickLinksView extends FrameLayout {
    /**
     * The only child of the horizontal scroller; its buttons are replaced on every showLinks.
     */
    private final LinearLayout row;
    /**
     * May be null; each callback checks it, and updatePosition reports nothing without it.
     */
    @Nullable
    private QuickLinksListener listener;
    @Nullable
    private MenusLiveModel menusModel;
    @Nullable
    private UserContext userContext;
    @Nullable
    private IPEPerson selectedPerson;

    /**
     * INVISIBLE, not GONE, so the view keeps its place in the layout while hidden.
     */
    public QuickLinksView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        HorizontalScrollView scroller = new HorizontalScrollView(context);
        row = new LinearLayout(context);
        scroller.addView(row);
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(INVISIBLE);
    }

    public void setQuickLinksListener(@Nullable QuickLinksListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the row right away from whatever the model holds at this moment.
     */
    public void bind(Context context, UserContext userContext, MenusLiveModel menusModel) {
        this.userContext = userContext;
        this.menusModel = menusModel;
        showLinks();
    }

    public void setSelectedPerson(@Nullable IPEPerson person) {
        selectedPerson = person;
        showLinks();
    }

    /**
     * Tells the listener when the feed below scrolls.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        // Called on every scroll step, whatever the direction.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (listener != null) {
                    listener.onFeedScrolled();
                }
            }
        });
    }

    /**
     * @param labelBottom where the header's label ends
     * @param left where the links start
     * @param top the height of the status bar
     */
    public void setAnchor(int labelBottom, int left, int top) {
        // Only the left padding is set, clamped at zero; for example, left = -8 gives 0.
        row.setPadding(Math.max(0, left), 0, 0, 0);
    }

    public void setShown(boolean shown, int durationMs) {
        // Cancels a running fade so a new call starts from the current alpha. The view is made
        // visible first so that a fade-out can be seen.
        animate().cancel();
        setVisibility(VISIBLE);
        // After the fade, the visibility matches the target, and the height is reported again:
        // zero when hidden, the row's height when shown.
        animate().alpha(shown ? 1f : 0f).setDuration(durationMs).withEndAction(() -> {
            setVisibility(shown ? VISIBLE : INVISIBLE);
            updatePosition(true);
        }).start();
    }

    /**
     * Tells the listener how much height the links take (none while hidden).
     */
    public void updatePosition(boolean animate) {
        if (listener == null) {
            return;
        }
        if (getVisibility() != VISIBLE) {
            listener.onQuickLinksHeightChanged(0f);
            return;
        }
        // UNSPECIFIED in both directions measures the row's natural height, independent of this
        // frame's current layout.
        row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        listener.onQuickLinksHeightChanged(row.getMeasuredHeight());
    }

    /**
     * Fades the links as the feed scrolls over them: 0 shows them fully, 1 not at all.
     */
    public void setScrollProgress(float progress) {
        // Only the row fades, not this frame; for example, progress 0.25 gives alpha 0.75.
        row.setAlpha(1f - progress);
    }

    private void showLinks() {
        row.removeAllViews();
        // Until the model, user context and person are all set, the row stays empty and no height
        // is reported.
        if (menusModel == null || userContext == null || selectedPerson == null) {
            return;
        }
        // getValue gives only what has arrived so far, and this call starts the model's first load
        // if none has run yet. A value the model posts later shows here only on the next bind or
        // setSelectedPerson.
        Map<String, List<FeatureMenuItem>> quickLinks = menusModel.getQuickLinkMenus(getContext(), userContext).getValue();
        List<FeatureMenuItem> links = quickLinks == null ? null : quickLinks.get(selectedPerson.getIdentifier());
        if (links == null) {
            return;
        }
        // Held in a local variable so each click reports the person the row was built for, even if
        // selectedPerson changes later.
        IPEPerson person = selectedPerson;
        for (FeatureMenuItem link : links) {
            Button button = new Button(getContext());
            button.setText(link.getName());
            button.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onMenuItemSelected(getContext(), person, link);
                }
            });
            row.addView(button);
        }
        if (row.getChildCount() > 0) {
            // Only the last button gets this tag; with no links, nothing is tagged.
            row.getChildAt(row.getChildCount() - 1).setTag("ACCESSIBILITY_QUICKLINK_LAST_ITEM");
        }
        updatePosition(true);
    }
}
