/*
 * Lets a WebView show its full-screen custom view, such as HTML5 video, inside a given frame and
 * take it out again. The view and its callback are held from onShowCustomView until
 * onHideCustomView, so only one is shown at a time. With no frame, or while one is shown, a new
 * request is answered at once with onCustomViewHidden.
 */
package com.solvalor.barcelona;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Plays a page's HTML5 video full screen in the given frame; without a frame, full screen is
 * refused.
 */
public class SupportsFullscreenWebChromeClient extends WebChromeClient {
    private final FrameLayout fullscreenView;
    private View customView;
    private CustomViewCallback customViewCallback;

    public SupportsFullscreenWebChromeClient(FrameLayout fullscreenView) {
        this.fullscreenView = fullscreenView;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (fullscreenView == null || customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        fullscreenView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        fullscreenView.removeView(customView);
        fullscreenView.setVisibility(View.GONE);
        customView = null;
        // The callback is told only after the view has been removed and the frame hidden. Clearing
        // the fields lets the next show request through.
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }
}
