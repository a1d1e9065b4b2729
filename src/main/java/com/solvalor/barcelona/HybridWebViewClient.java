package com.solvalor.barcelona;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands link taps in a page to its {@link UrlTapListener} instead of loading them, and the
 * keyboard's "done" (Enter) to its {@link KeyInputCompleteListener}.
 */
public class HybridWebViewClient extends WebViewClient {
    public interface UrlTapListener {
        void urlWasTapped(String urlString);
    }

    public interface KeyInputCompleteListener {
        void keyInputHasCompleted(View view);
    }

    private UrlTapListener tapListener;
    private KeyInputCompleteListener keyInputCompleteListener;

    public void setTapListener(UrlTapListener tapListener) {
        this.tapListener = tapListener;
    }

    public void setKeyInputCompleteListener(KeyInputCompleteListener keyInputCompleteListener) {
        this.keyInputCompleteListener = keyInputCompleteListener;
    }

    /**
     * WebView calls this overload on API 24 and later. It passes main-frame taps to the String
     * overload, so both paths behave alike.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Frames and redirects load in place; only navigations of the page itself are taps.
        if (!request.isForMainFrame() || request.isRedirect()) {
            return false;
        }
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Without a listener, the WebView loads the URL itself.
        if (tapListener == null) {
            return false;
        }
        tapListener.urlWasTapped(url);
        // Returning true stops the WebView from loading the URL.
        return true;
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        // Only the key-up of Enter counts, so one press fires once. Other keys get the default
        // handling.
        if (keyInputCompleteListener != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_UP) {
            keyInputCompleteListener.keyInputHasCompleted(view);
            return;
        }
        super.onUnhandledKeyEvent(view, event);
    }
}
