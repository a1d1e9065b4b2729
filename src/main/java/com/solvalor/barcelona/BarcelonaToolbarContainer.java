package com.solvalor.barcelona;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Holds the {@link BarcelonaToolbar} (R.id.barcelona_toolbar) with a centred title text view and
 * the paper's masthead over it.
 */
public class BarcelonaToolbarContainer extends FrameLayout {
    private final TextView titleTextView;
    private final View mastheadView;

    public BarcelonaToolbarContainer(Context context) {
        this(context, null);
    }

    /**
     * The layout is inflated with attachToRoot true, so its views become this container's
     * children. Both ids looked up below must exist in that layout.
     */
    public BarcelonaToolbarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.barcelona_toolbar_container, this, true);
        titleTextView = findViewById(R.id.barcelona_toolbar_container_title_text_view);
        mastheadView = findViewById(R.id.barcelona_toolbar_container_masthead);
    }

    public void setMastheadVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden masthead takes no space.
        mastheadView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the title text; a null typeface, size (sp) or colour keeps the current one.
     * showTitle shows the title text view, or hides it.
     */
    public void applyTitleTextAttributes(String text, Typeface typeface, Float size, Integer colour, boolean showTitle) {
        // The text is always replaced, even when showTitle hides the view.
        titleTextView.setText(text);
        if (typeface != null) {
            titleTextView.setTypeface(typeface);
        }
        if (size != null) {
            // Scaled pixels, so the size follows the user's font scale.
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
        if (colour != null) {
            titleTextView.setTextColor(colour);
        }
        titleTextView.setVisibility(showTitle ? View.VISIBLE : View.GONE);
    }
}
