/*
 * A button whose background and text colour are drawn in code from three settings: type, priority
 * and tone, which default to standard, primary and positive. Each setter stores its value and
 * rebuilds the look at once, so the settings can be changed in any order after construction.
 * setRecyclerView separately ties the button's elevation to how far a list has scrolled.
 */
package com.brivitra.patientengagement.core.ui.buttons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * The app's button as a view: filled (primary), outlined (secondary) or plain text (tertiary), coloured by
 * its tone.
 */
public class CoreButton extends AppCompatButton {
    /**
     * Shape of a button.
     */
    public enum ButtonType {
        STANDARD
    }

    private ButtonType type = ButtonType.STANDARD;
    private ButtonPriority priority = ButtonPriority.PRIMARY;
    private ButtonTone tone = ButtonTone.POSITIVE;

    public CoreButton(Context context) {
        this(context, null);
    }

    /** Inflated from a layout. */
    public CoreButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setAllCaps(false);
        // Runs here so the button shows the default primary, positive look even if no setter is
        // ever called.
        updateLook();
    }

    public ButtonType getType() {
        return type;
    }

    public void setType(ButtonType type) {
        this.type = type;
        updateLook();
    }

    public ButtonPriority getPriority() {
        return priority;
    }

    public void setPriority(ButtonPriority priority) {
        this.priority = priority;
        updateLook();
    }

    public ButtonTone getTone() {
        return tone;
    }

    public void setTone(ButtonTone tone) {
        this.tone = tone;
        updateLook();
    }

    /**
     * Links the button to the list it floats over: the button is raised while list content lies beneath it.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                // canScrollVertically(1) stays true while more content lies below the visible
                // part. The button keeps a 4 dp elevation until the list reaches its end, then
                // drops flat.
                setElevation(view.canScrollVertically(1) ? UiUtil.convertDpToPixels(getContext(), 4f) : 0f);
            }
        });
    }

    /**
     * Builds a new rounded background on each call. Primary is filled with the tone colour and has
     * white text. Secondary and tertiary are transparent with tone-coloured text, and only
     * secondary adds a 1 dp border.
     */
    private void updateLook() {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(UiUtil.convertDpToPixels(getContext(), 4f));
        int color = tone.getColor();
        if (priority == ButtonPriority.PRIMARY) {
            background.setColor(color);
            setTextColor(Color.WHITE);
        } else {
            background.setColor(Color.TRANSPARENT);
            if (priority == ButtonPriority.SECONDARY) {
                background.setStroke((int) UiUtil.convertDpToPixels(getContext(), 1f), color);
            }
            setTextColor(ColorStateList.valueOf(color));
        }
        setBackground(background);
    }
}
