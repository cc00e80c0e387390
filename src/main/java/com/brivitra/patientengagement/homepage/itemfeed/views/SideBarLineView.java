/*
 * Draws the side line as a GradientDrawable background, whose colour and rounded ends are set from
 * outside.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The coloured line beside the cards of one person's group; its ends are rounded where the group
 * starts or ends.
 */
public class SideBarLineView extends View {
    /**
     * Which ends of the line are rounded.
     */
    public enum CornerPosition {
        Both,
        Top,
        Bottom,
        None
    }

    /**
     * Set as the background once, so later colour and corner changes redraw the view.
     */
    private final GradientDrawable line = new GradientDrawable();

    public SideBarLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(line);
    }

    public void setLineColor(int color) {
        line.setColor(color);
    }

    public void setRoundedCornerPosition(CornerPosition position) {
        // A 4 dp radius in pixels; at a density of 2.75 it is 11 px.
        float r = getResources().getDisplayMetrics().density * 4;
        float top = position == CornerPosition.Both || position == CornerPosition.Top ? r : 0;
        float bottom = position == CornerPosition.Both || position == CornerPosition.Bottom ? r : 0;
        // The array holds x and y pairs for top-left, top-right, bottom-right and bottom-left, so
        // the first four values round the top.
        line.setCornerRadii(new float[]{top, top, top, top, bottom, bottom, bottom, bottom});
    }
}
