package com.brivitra.patientengagement.homepage.header;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.homepage.R;

/**
 * The home page's search window: the search web view's container on the page's background, with a
 * spinner until the search page has loaded, kept clear of the keyboard and the navigation bar.
 */
public class SearchWindow extends FrameLayout {
    private final ProgressBar spinner;
    private int bottomPadding;

    public SearchWindow(Context context, @ColorInt int backgroundColor) {
        super(context);
        setBackgroundColor(backgroundColor);
        FrameLayout container = new FrameLayout(context);
        // The id lets the search web view's container be found.
        container.setId(R.id.wp_search_webview_container);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        spinner = new ProgressBar(context);
        // Added after the container, so the spinner is drawn above it until onContentLoaded.
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
    }

    /**
     * @param padding the space to keep free at the bottom, or null to keep the last one
     * @param immediate true to apply it at once rather than animated (e.g. for a screen reader)
     */
    public void setBottomPadding(@Nullable Integer padding, boolean immediate) {
        // Null keeps the last padding, so calling again reapplies it.
        if (padding != null) {
            bottomPadding = padding;
        }
        if (immediate) {
            setPadding(0, 0, 0, bottomPadding);
            return;
        }
        // Animates from the current padding, e.g. from 0 to 840 over 200 ms as the keyboard opens.
        ValueAnimator animator = ValueAnimator.ofInt(getPaddingBottom(), bottomPadding);
        animator.addUpdateListener(a -> setPadding(0, 0, 0, (Integer) a.getAnimatedValue()));
        animator.setDuration(200);
        animator.start();
    }

    public void onContentLoaded() {
        spinner.setVisibility(View.GONE);
    }
}
