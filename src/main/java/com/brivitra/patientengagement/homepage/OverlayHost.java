package com.brivitra.patientengagement.homepage;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * The home page's overlay window (below the header, over the feed), as the views laid over the home page use
 * it.
 */
public interface OverlayHost {
    /** @return the content the overlay blurs */
    View getContentView();

    void addOverlayContent(ViewGroup viewGroup, FrameLayout.LayoutParams layoutParams);

    void setOverlayPadding(int left, int top, int right, int bottom);

    void setOverlayBackgroundClickListener(View.OnClickListener onClickListener, int alpha);

    void setOverlayBlurSource(View view, View.OnClickListener onClickListener);

    /** @return true while the overlay's views take the touches */
    boolean isOverlayBusy();

    /**
     * True lets the overlay's child views take the touch events.
     */
    void setOverlayConsumesEvents(boolean childViewsConsumeEvents);

    /**
     * Durations are in milliseconds.
     */
    void showOverlay(int durationMs, Animation.AnimationListener animationListener, boolean fillAfter);

    /**
     * The background's fade has its own duration, separate from durationMs.
     */
    void dismissOverlay(int durationMs, Animation.AnimationListener listener, int backgroundDurationMs);
}
