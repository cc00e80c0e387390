/*
 * A horizontal banner built in code: a message that takes the spare width, then a dismiss button,
 * on a fixed background colour that applyTheme can replace. Taps on the banner body and on the
 * button go to one optional listener as two separate callbacks, and with no listener set they do
 * nothing. The message is set from outside through setBannerText, and the view keeps no other
 * state.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * Banner telling that some linked organizations could not be loaded. Tapping it asks for the details;
 * its dismiss button (tagged for accessibility ordering) closes it.
 */
public class H2GErrorBannerView extends LinearLayout {
    public interface IH2GErrorBannerListener {
        void onErrorBannerDismissed();

        void onErrorBannerClicked();
    }

    private final TextView bannerText;
    @Nullable
    private IH2GErrorBannerListener listener;

    public H2GErrorBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(context.getColor(R.color.wp_h2g_error_banner_background));
        bannerText = new TextView(context);
        bannerText.setTextColor(context.getColor(R.color.wp_h2g_error_banner_text));
        Button dismiss = new Button(context);
        dismiss.setText(R.string.wp_h2g_error_banner_dismiss);
        dismiss.setTag("ACCESSIBILITY_H2G_ERROR_BANNER_DISMISS");
        // Width 0 with weight 1 gives the text whatever width the button leaves, so a long message
        // wraps instead of pushing the button out of the row.
        addView(bannerText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(dismiss, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Both click handlers read the listener when the tap happens, not when they are created.
        // So setListener may be called before or after construction, and a later call replaces the
        // earlier listener.
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onErrorBannerClicked();
            }
        });
        dismiss.setOnClickListener(v -> {
            if (listener != null) {
                listener.onErrorBannerDismissed();
            }
        });
    }

    public void setBannerText(String text) {
        bannerText.setText(text);
    }

    public void setListener(@Nullable IH2GErrorBannerListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the theme's informational background colour; without a theme the banner keeps its own.
     */
    public void applyTheme(@Nullable IPETheme theme) {
        if (theme != null) {
            setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));
        }
    }
}
