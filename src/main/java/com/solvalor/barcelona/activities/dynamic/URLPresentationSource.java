package com.solvalor.barcelona.activities.dynamic;

import android.content.Context;
import android.net.Uri;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.fragments.BarcelonaFragment;
import com.solvalor.barcelona.fragments.WebPageFragment;

/**
 * Presents a link inside the app, as a web page.
 */
public class URLPresentationSource implements PresentationSource {
    private final String url;
    private final Optional<NavigationContext> parentNavigationContext;

    public URLPresentationSource(String url, Optional<NavigationContext> parentNavigationContext) {
        this.url = url;
        this.parentNavigationContext = parentNavigationContext;
    }

    @Override
    public PresentationManager newPresentationManager(Context context) {
        AbstractBarcelonaFragmentPresentationManager manager = new AbstractBarcelonaFragmentPresentationManager() {
        };
        manager.setToolbarTitleWhenNoFragment(Optional.fromNullable(Uri.parse(url).getHost()));
        manager.setFragmentLoader(() -> Futures.<BarcelonaFragment>immediateFuture(WebPageFragment.newFragment(url, parentNavigationContext)));
        return manager;
    }
}
