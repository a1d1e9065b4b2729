/*
 * Shows one URL in a hybrid web view under the host's toolbar, with a status view over it while it
 * loads or after the main page fails. The URL and an optional parent navigation context travel in
 * the fragment arguments: newFragment writes them and the private getters read them back. Link
 * taps are routed by scheme: http and https open a new in-app presentation carrying the same
 * parent context, and anything else goes to whichever app handles a view intent.
 */
package com.solvalor.barcelona.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.common.base.Optional;
import com.mindsea.library.hybridwebview.HybridWebView;
import com.mindsea.library.logging.Log;
import com.solvalor.barcelona.HybridWebViewClient;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.StatusView;
import com.solvalor.barcelona.SupportsFullscreenWebChromeClient;
import com.solvalor.barcelona.activities.DynamicPresentationActivity;
import com.solvalor.barcelona.activities.dynamic.URLPresentationSource;
import com.solvalor.barcelona.analytics.NavigationContext;

/**
 * A web page inside the app; a link tapped in it opens in a new in-app web page, a link that is
 * not http(s) goes to the system.
 */
public class WebPageFragment extends BarcelonaFragment implements HybridWebViewClient.UrlTapListener, HybridWebView.DomDidLoadListener {
    /**
     * The key is prefixed with the class name so it cannot collide with other keys in the argument
     * bundle.
     */
    private static final String ARGUMENT_URL = WebPageFragment.class.getName() + ".url";

    private HybridWebView hybridWebView;
    private StatusView statusView;
    /**
     * Set when the main frame reports an error, so the DOM-loaded callback does not hide the error
     * status; cleared each time a page starts.
     */
    private boolean loadFailed;

    public static WebPageFragment newFragment(String url, Optional<NavigationContext> parentNavigationContext) {
        Bundle args = new Bundle();
        args.putString(ARGUMENT_URL, url);
        // The context is stored only when present; getParentNavigationContext turns the missing
        // key back into absent.
        if (parentNavigationContext.isPresent()) {
            args.putSerializable(NavigationContext.INTENT_KEY_PARENT, parentNavigationContext.get());
        }
        WebPageFragment fragment = new WebPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_page, container, false);
        statusView = view.findViewById(R.id.fragment_web_page_status_view);
        // Reload repeats load, which first puts the status back to loading and then fetches the
        // same URL.
        statusView.setReloadListener(this::load);

        hybridWebView = view.findViewById(R.id.fragment_web_page_hybrid_web_view);
        hybridWebView.getSettings().setJavaScriptEnabled(true);
        hybridWebView.getSettings().setDomStorageEnabled(true);
        hybridWebView.setDomDidLoadListener(this);
        HybridWebViewClient webViewClient = new HybridWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadFailed = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors from subresources such as images or scripts are ignored; only a failure
                // of the page itself shows the error status.
                if (request.isForMainFrame()) {
                    loadFailed = true;
                    statusView.setStatus(StatusView.Status.ERROR);
                }
            }
        };
        webViewClient.setTapListener(this);
        hybridWebView.setWebViewClient(webViewClient);
        hybridWebView.setWebChromeClient(new SupportsFullscreenWebChromeClient(view.findViewById(R.id.fragment_web_page_fullscreen_video_view)));
        // Loading starts as soon as the view exists, and the status shows loading until the
        // DOM-loaded callback arrives.
        load();
        return view;
    }

    private void load() {
        statusView.setStatus(StatusView.Status.LOADING);
        hybridWebView.loadUrl(getUrl());
    }

    @Override
    public void domDidLoadForHybridWebView(HybridWebView webView) {
        // After a main-frame failure the status stays at error instead of being hidden.
        if (!loadFailed) {
            statusView.setStatus(StatusView.Status.HIDDEN);
        }
    }

    @Override
    public void urlWasTapped(String urlString) {
        // A tap can arrive after the fragment has detached, when there is no activity to start
        // anything from.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Uri uri = Uri.parse(urlString);
        if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            activity.startActivity(DynamicPresentationActivity.newIntent(activity, new URLPresentationSource(urlString, getParentNavigationContext())));
        } else {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                Log.w("No app opens %s", urlString);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        hybridWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        hybridWebView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The web view is destroyed with the view hierarchy that holds it; the next onCreateView
        // builds a new one.
        hybridWebView.destroy();
    }

    private String getUrl() {
        return getArguments().getString(ARGUMENT_URL);
    }

    private Optional<NavigationContext> getParentNavigationContext() {
        return Optional.fromNullable((NavigationContext) getArguments().getSerializable(NavigationContext.INTENT_KEY_PARENT));
    }

    @Override
    public Optional<String> getToolbarTitle() {
        // The title is the URL's host; a URL without a host, such as a relative one, gives no
        // title.
        return Optional.fromNullable(Uri.parse(getUrl()).getHost());
    }

    @Override
    public boolean toolbarTitleAllUppercase() {
        return false;
    }

    @Override
    public Optional<Typeface> getTypefaceForTitle() {
        return Optional.absent();
    }

    @Override
    public Optional<Float> getFontSizeForTitle() {
        return Optional.absent();
    }

    @Override
    public boolean shouldShowMasthead() {
        return false;
    }

    @Override
    public String getBarcelonaFragmentTag() {
        return WebPageFragment.class.getName();
    }
}
