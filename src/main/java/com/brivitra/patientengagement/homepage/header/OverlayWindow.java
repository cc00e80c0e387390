package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

/**
 * The window the home page lays over its feed (below the header), e.g. for search: its content over a
 * background that blurs or dims what is below, faded in and out.
 */
public class OverlayWindow extends FrameLayout {
    /** True while the overlay's views take the touches, so the page leaves the overlay alone. */
    public boolean childViewsConsumeEvents;

    @Nullable
    private BlurView background;

    public OverlayWindow(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Hidden until show is called.
        setVisibility(INVISIBLE);
    }

    public void addContent(View view, FrameLayout.LayoutParams layoutParams) {
        addView(view, layoutParams);
    }

    /**
     * Puts a blurred still of {@code source} behind the content; tapping it calls {@code onClickListener}.
     */
    public void setBlurSource(View source, @Nullable View.OnClickListener onClickListener) {
        if (background == null) {
            background = new BlurView(getContext());
            // At index 0 the still is drawn beneath all the content, whenever that was added.
            addView(background, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // Radius 20 scales the still to a twentieth of its size. The wash is near white at alpha
        // 175 of 255.
        background.startBlur(source, 20f, Color.argb(175, 250, 250, 250));
        background.setOnClickListener(onClickListener);
        // Without a listener the still takes no taps, and they go to the overlay itself.
        background.setClickable(onClickListener != null);
    }

    /**
     * Dims what is below with black at {@code alpha}; tapping the dimmed part calls {@code onClickListener}.
     */
    public void setOnBackgroundClickListener(View.OnClickListener onClickListener, int alpha) {
        setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        setOnClickListener(onClickListener);
    }

    public void show(int durationMs, @Nullable Animation.AnimationListener listener, boolean fillAfter) {
        // Visible before the fade starts, or the fade would not show.
        setVisibility(VISIBLE);
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(durationMs);
        fadeIn.setFillAfter(fillAfter);
        fadeIn.setAnimationListener(listener);
        startAnimation(fadeIn);
    }

    /**
     * Fades the content out over {@code durationMs} and the background over {@code backgroundDurationMs};
     * then the content is removed and {@code listener} told.
     */
    public void dismiss(int durationMs, @Nullable Animation.AnimationListener listener, int backgroundDurationMs) {
        for (int i = 0; i < getChildCount(); i++) {
            // The still is left out here. It fades only with the whole overlay.
            if (getChildAt(i) != background) {
                AlphaAnimation contentFadeOut = new AlphaAnimation(1f, 0f);
                contentFadeOut.setDuration(durationMs);
                contentFadeOut.setFillAfter(true);
                getChildAt(i).startAnimation(contentFadeOut);
            }
        }
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        // The whole overlay fades for the longer of the two, so clean-up waits for both. 200 and
        // 400 give 400.
        fadeOut.setDuration(Math.max(durationMs, backgroundDurationMs));
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The still's bitmap is freed before its view is removed. With background null,
                // the next setBlurSource makes a new one.
                setVisibility(INVISIBLE);
                if (background != null) {
                    background.release();
                }
                removeAllViews();
                background = null;
                // The dimming and the tap handler are cleared too, so the next show starts plain.
                setBackground(null);
                setOnClickListener(null);
                setClickable(false);
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (listener != null) {
                    listener.onAnimationRepeat(animation);
                }
            }
        });
        startAnimation(fadeOut);
    }
}
