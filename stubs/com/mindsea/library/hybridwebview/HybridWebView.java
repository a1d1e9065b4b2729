// Stand-in for the maker's hybrid web view library: a WebView that lays native views over their HTML placeholders and reports when the page has loaded.
package com.mindsea.library.hybridwebview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class HybridWebView extends WebView {

    public interface DomDidLoadListener {
        void domDidLoadForHybridWebView(HybridWebView webView);
    }

    // Page top (CSS px) of every placeholder, keyed by element id.
    private static final String PLACEHOLDER_TOPS_JS = "(function(){var r={};"
            + "var e=document.querySelectorAll('.native-view');"
            + "for(var i=0;i<e.length;i++){r[e[i].id]=e[i].getBoundingClientRect().top+window.scrollY;}"
            + "return r;})()";

    private final List<NativeView> nativeViews = new ArrayList<>();
    private WebViewClient appClient;
    private DomDidLoadListener domDidLoadListener;

    public HybridWebView(Context context) {
        super(context);
        super.setWebViewClient(new ChainingClient());
    }

    public HybridWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setWebViewClient(new ChainingClient());
    }

    public void setDomDidLoadListener(DomDidLoadListener listener) {
        domDidLoadListener = listener;
    }

    /** Keeps the client; the view's own client passes every page callback on to it. */
    @Override
    public void setWebViewClient(WebViewClient client) {
        appClient = client;
    }

    /**
     * Adds each native view as a child. Each is first stacked below the previous one, then moved
     * to its placeholder's place once the page holding the placeholders has finished loading.
     */
    public void addNativeViews(List<NativeView> views) {
        int y = 0;
        for (NativeView nativeView : nativeViews) {
            y += nativeView.getHeightPx();
        }
        for (NativeView nativeView : views) {
            ViewParent parent = nativeView.getView().getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(nativeView.getView());
            }
            addView(nativeView.getView(), new AbsoluteLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, nativeView.getHeightPx(), 0, y));
            nativeViews.add(nativeView);
            y += nativeView.getHeightPx();
        }
        placeNativeViews();
    }

    private void placeNativeViews() {
        if (nativeViews.isEmpty()) {
            return;
        }
        evaluateJavascript(PLACEHOLDER_TOPS_JS, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                JSONObject tops;
                try {
                    tops = new JSONObject(value == null ? "" : value);
                } catch (JSONException e) {
                    return;
                }
                float density = getResources().getDisplayMetrics().density;
                for (NativeView nativeView : nativeViews) {
                    if (tops.has(nativeView.getId()) && nativeView.getView().getParent() == HybridWebView.this) {
                        int top = Math.round((float) tops.optDouble(nativeView.getId()) * density);
                        nativeView.getView().setLayoutParams(new AbsoluteLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, nativeView.getHeightPx(), 0, top));
                    }
                }
            }
        });
    }

    private final class ChainingClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return appClient != null && appClient.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return appClient != null && appClient.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (appClient != null) {
                appClient.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (appClient != null) {
                appClient.onPageFinished(view, url);
            }
            placeNativeViews();
            if (domDidLoadListener != null) {
                domDidLoadListener.domDidLoadForHybridWebView(HybridWebView.this);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (appClient != null) {
                appClient.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (appClient != null) {
                appClient.onReceivedError(view, request, error);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (appClient != null) {
                appClient.onLoadResource(view, url);
            }
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, android.view.KeyEvent event) {
            if (appClient != null) {
                appClient.onUnhandledKeyEvent(view, event);
            }
        }
    }
}
