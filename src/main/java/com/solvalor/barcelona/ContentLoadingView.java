package com.solvalor.barcelona;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Covers content while it loads: a progress indicator over the view's background. Shown until
 * told otherwise.
 */
public class ContentLoadingView extends FrameLayout {
    private static final long FADE_DURATION_MS = 200;

    public ContentLoadingView(final Context context) {
        this(context, null);
    }

    public ContentLoadingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Touches must not reach the content underneath while it loads.
        setClickable(true);
    }

    public void showLoading(final boolean show) {
        // Cancelling stops a running fade's end action, so a fade-out cannot hide the view after
        // this call.
        animate().cancel();
        setAlpha(1f);
        setVisibility(show ? VISIBLE : GONE);
    }

    /** Fades in or out. */
    public void showLoadingAnimated(final boolean show) {
        animate().cancel();
        if (show) {
            // Only a hidden view starts from transparent. A visible one fades up from its current
            // alpha.
            if (getVisibility() != VISIBLE) {
                setAlpha(0f);
                setVisibility(VISIBLE);
            }
            animate().alpha(1f).setDuration(FADE_DURATION_MS);
        } else {
            // The view is hidden only when the fade completes. A later call cancels the fade
            // first, so the view then stays shown.
            animate().alpha(0f).setDuration(FADE_DURATION_MS).withEndAction(() -> setVisibility(GONE));
        }
    }
}
