/*
 * Turns a link into a presentation manager whose fragment is chosen from the link once the manager
 * is attached: a link on the paper's site host becomes a story page for a RemoteStory, anything
 * else a web page. The toolbar shows the link's host until then.
 */
package com.solvalor.barcelona.activities.dynamic;

import android.content.Context;
import android.net.Uri;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.solvalor.barcelona.activities.RemoteStory;
import com.solvalor.barcelona.activities.StoryContentSource;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.fragments.BarcelonaFragment;
import com.solvalor.barcelona.fragments.StoryDetailFragment;
import com.solvalor.barcelona.fragments.WebPageFragment;
import com.solvalor.barcelona.propertyManager.StringRef;
import com.solvalor.barcelona.util.Util;

import okhttp3.HttpUrl;

/**
 * Presents a link inside the app: a story on the paper's own site natively, any other link as a
 * web page.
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
        // The base class is abstract, so an empty anonymous subclass is used.
        AbstractBarcelonaFragmentPresentationManager manager = new AbstractBarcelonaFragmentPresentationManager() {
        };
        manager.setToolbarTitleWhenNoFragment(Optional.fromNullable(Uri.parse(url).getHost()));
        manager.setFragmentLoader(() -> Futures.<BarcelonaFragment>immediateFuture(newFragment()));
        return manager;
    }

    private BarcelonaFragment newFragment() {
        final HttpUrl httpUrl = HttpUrl.parse(url);
        // A link HttpUrl cannot parse, such as one with a non-http scheme, or one on any other
        // host, even one differing only by a subdomain, opens as a web page.
        if (httpUrl == null || !httpUrl.host().equals(StringRef.PAPER_WEBSITE_HOST.get())) {
            return WebPageFragment.newFragment(url, parentNavigationContext);
        }
        final Optional<String> id = Util.getWCMIdForUrl(httpUrl);
        // An id found in the link keys the story by id; otherwise the whole link is the key.
        final RemoteStory remoteStory = id.isPresent()
                ? new RemoteStory(id.get(), RemoteStory.RemoteStoryKeyType.ID, false)
                : new RemoteStory(url, RemoteStory.RemoteStoryKeyType.URL, false);
        return StoryDetailFragment.newFragment(new StoryContentSource.RemoteStoryContentSource(remoteStory), 0, parentNavigationContext);
    }
}
