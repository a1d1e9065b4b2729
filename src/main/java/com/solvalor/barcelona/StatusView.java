/*
 * A full-cover overlay chosen by setStatus: it shows one of three child views (loading, error or
 * no content), or hides itself entirely. The children come from the status_view layout inflated
 * into this frame. Taps on the reload button go to whichever ReloadListener is set at that moment.
 * It starts HIDDEN, with the app background colour, and while visible its clickable state keeps
 * touches from reaching the content beneath.
 */
package com.solvalor.barcelona;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.solvalor.barcelona.propertyManager.ColorRef;

/**
 * Covers a screen's content while it loads, failed to load (with a reload button) or has nothing
 * to show; gone when the status is HIDDEN.
 */
public class StatusView extends FrameLayout {
    public enum Status {
        HIDDEN,
        LOADING,
        ERROR,
        NO_CONTENT
    }

    public interface ReloadListener {
        void requestReload();
    }

    private final View loadingView;
    private final View errorView;
    private final View noContentView;
    private ReloadListener reloadListener;

    public StatusView(Context context) {
        this(context, null);
    }

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.status_view, this, true);
        loadingView = findViewById(R.id.status_view_progress_bar);
        errorView = findViewById(R.id.status_view_error_container);
        noContentView = findViewById(R.id.status_view_no_content_text_view);
        // The listener field is read at tap time, so it can be set or replaced after construction.
        // With none set, a tap does nothing.
        findViewById(R.id.no_content_view_button_reload).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reloadListener != null) {
                    reloadListener.requestReload();
                }
            }
        });
        setBackgroundColor(ColorRef.APP_BACKGROUND.get());
        // Touches must not reach the content underneath.
        setClickable(true);
        // A new StatusView takes no space and blocks nothing until another status is set.
        setStatus(Status.HIDDEN);
    }

    public void setReloadListener(ReloadListener reloadListener) {
        this.reloadListener = reloadListener;
    }

    /**
     * Every call sets all four visibilities, so nothing from the previous status lingers. For
     * example, ERROR shows this view and the error container and hides the progress bar and the
     * no-content text.
     */
    public void setStatus(Status status) {
        setVisibility(status == Status.HIDDEN ? View.GONE : View.VISIBLE);
        loadingView.setVisibility(status == Status.LOADING ? View.VISIBLE : View.GONE);
        errorView.setVisibility(status == Status.ERROR ? View.VISIBLE : View.GONE);
        noContentView.setVisibility(status == Status.NO_CONTENT ? View.VISIBLE : View.GONE);
    }
}
