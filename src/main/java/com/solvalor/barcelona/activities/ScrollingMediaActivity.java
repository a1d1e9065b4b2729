/*
 * Shows every element of a MediaSource as a stacked item inside one ScrollView. createIntent
 * stores the source, an optional start index (-1 for none) and an optional parent navigation
 * context; onCreate logs one page view and calls loadMedia, which the status view's reload also
 * calls. On success showMedia rebuilds the list from scratch and, when the start index names a
 * later item, scrolls to it after the next layout pass.
 */
package com.solvalor.barcelona.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.mindsea.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.BarcelonaToolbar;
import com.solvalor.barcelona.BarcelonaToolbarContainer;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.StatusView;
import com.solvalor.barcelona.analytics.AnalyticsManager;
import com.solvalor.barcelona.analytics.DelegatingNavigationContext;
import com.solvalor.barcelona.analytics.EventContentType;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.mediaDetail.MediaItemViews;
import com.solvalor.barcelona.mediaDetail.MediaSource;
import com.solvalor.barcelona.persistence.model.MediaContentElement;

import java.util.List;

/**
 * All media of a source in one scrolling list, scrolled to a start index when one is given.
 */
public class ScrollingMediaActivity extends BarcelonaActivity {
    private static final String INTENT_KEY_SOURCE = ScrollingMediaActivity.class.getName() + ".source";
    private static final String INTENT_KEY_INDEX = ScrollingMediaActivity.class.getName() + ".index";

    private MediaSource source;
    private ScrollView scrollView;
    private LinearLayout mediaList;
    private StatusView statusView;

    public static Intent createIntent(Context context, MediaSource source, Optional<NavigationContext> parentNavigationContext) {
        // -1 means no start item, so showMedia never scrolls.
        return createIntent(context, source, -1, parentNavigationContext);
    }

    public static Intent createIntent(Context context, MediaSource source, int index, Optional<NavigationContext> parentNavigationContext) {
        Intent intent = new Intent(context, ScrollingMediaActivity.class);
        intent.putExtra(INTENT_KEY_SOURCE, source);
        intent.putExtra(INTENT_KEY_INDEX, index);
        if (parentNavigationContext.isPresent()) {
            intent.putExtra(NavigationContext.INTENT_KEY_PARENT, parentNavigationContext.get());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling_media);

        BarcelonaToolbarContainer toolbarContainer = findViewById(R.id.scrolling_media_toolbar_container);
        BarcelonaToolbar toolbar = toolbarContainer.findViewById(R.id.barcelona_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is read right after setSupportActionBar, which is what gives it a
        // value here.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        scrollView = findViewById(R.id.scrolling_media_scroll_view);
        mediaList = findViewById(R.id.scrolling_media_list);
        statusView = findViewById(R.id.scrolling_media_status_view);
        statusView.setReloadListener(this::loadMedia);
        source = (MediaSource) getIntent().getSerializableExtra(INTENT_KEY_SOURCE);

        NavigationContext parent = (NavigationContext) getIntent().getSerializableExtra(NavigationContext.INTENT_KEY_PARENT);
        // The page view is logged once per creation, not again on reload, and with an absent
        // parent when the intent carries none.
        AnalyticsManager.getInstance().logPageView(new DelegatingNavigationContext(Optional.fromNullable(parent)), EventContentType.ScrollingMedia);

        loadMedia();
    }

    private void loadMedia() {
        statusView.setStatus(StatusView.Status.LOADING);
        Futures.addCallback(source.loadMedia(), new FutureCallback<List<MediaContentElement>>() {
            @Override
            public void onSuccess(List<MediaContentElement> media) {
                // Results that arrive after the activity is destroyed are dropped without touching
                // its views.
                if (!isDestroyed()) {
                    showMedia(media);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.exception(t, "Unable to load media of %s", source);
                if (!isDestroyed()) {
                    statusView.setStatus(StatusView.Status.ERROR);
                }
            }
        }, BarcelonaApplication.getApplication().getMainThreadExecutor());
    }

    private void showMedia(List<MediaContentElement> media) {
        // The status view hides once there is at least one element, and shows no-content for an
        // empty list.
        statusView.setStatus(media.isEmpty() ? StatusView.Status.NO_CONTENT : StatusView.Status.HIDDEN);
        // Clearing first keeps a reload from adding a second copy of every item.
        mediaList.removeAllViews();
        for (MediaContentElement element : media) {
            View itemView = MediaItemViews.inflate(mediaList);
            MediaItemViews.bind(itemView, element);
            mediaList.addView(itemView);
        }
        // Read again on each showMedia, so a successful reload scrolls back to the same start
        // item.
        final int index = getIntent().getIntExtra(INTENT_KEY_INDEX, -1);
        // Index 0 is skipped along with -1, and an index past the end is ignored; with 5 elements
        // only 1 to 4 trigger a scroll.
        if (index > 0 && index < media.size()) {
            // The item has its place only once the list is laid out.
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed before scrolling so the listener runs once; left in place, every
                    // later layout would jump back to this item.
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Children were added in list order, so the child index matches the element
                    // index.
                    scrollView.scrollTo(0, mediaList.getChildAt(index).getTop());
                }
            });
        }
    }
}
