/*
 * Builds views in code on a fixed dark palette: dp converts density-independent sizes to pixels,
 * and the other helpers return rounded backgrounds, buttons, sideways-scrolling rows and text
 * views in those colours.
 */
package net.fenmeno.play;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A few consistent styling helpers so every screen stays on the same palette. */
final class Ui {
    /**
     * Opaque ARGB colours: CARD fills secondary buttons, ACCENT fills primary ones, and INK
     * colours secondary-button text.
     */
    static final int BG = 0xFF16121F;
    static final int CARD = 0xFF241D33;
    static final int INK = 0xFFF4EEFF;
    static final int SOFT = 0xFFB7ADCC;
    static final int ACCENT = 0xFFFF6B1A;

    /**
     * Converts dp to pixels for the current screen density, rounded to the nearest pixel.
     */
    static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    /**
     * Solid fill with the radius given in pixels.
     */
    static GradientDrawable round(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    static Button button(Context context, String text, boolean primary) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(primary ? Color.WHITE : INK);
        button.setBackground(round(primary ? ACCENT : CARD, dp(context, 14)));
        // Sets both the TextView and the View minimum height to 48 dp.
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        // Horizontal padding only; the height comes from the minimum height.
        button.setPadding(dp(context, 14), 0, dp(context, 14), 0);
        return button;
    }

    /** A row of controls in a strip that scrolls sideways instead of squeezing them. */
    static LinearLayout row(Context context, LinearLayout col) {
        // Adds the scroll view to col and returns the inner LinearLayout, which keeps the default
        // horizontal orientation; callers add controls to the returned row.
        HorizontalScrollView sv = new HorizontalScrollView(context);
        sv.setHorizontalScrollBarEnabled(false);
        LinearLayout r = new LinearLayout(context);
        sv.addView(r);
        col.addView(sv);
        return r;
    }

    static TextView text(Context context, String value, float sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        // Size is in sp.
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }
}
