/*
 * Shows one story as HTML in a hybrid web view, with native views embedded in it: featured media,
 * byline, a font-size control, inline galleries, images and videos, ads and related topics. The
 * story loads asynchronously from the StoryContentSource in the intent. On success the activity
 * builds an ordered list of header, content and footer pieces, renders them through a Mustache
 * template, and then hands the native pieces to the web view. Ads are spaced by paragraph counts
 * taken from the cached app config. JW players are paused and resumed as they scroll, page views
 * go to analytics after each resume, and tapped links are routed to SoundCloud, an email chooser
 * or an in-app URL screen.
 */
package com.solvalor.barcelona.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jwplayer.pub.api.JWPlayer;
import com.jwplayer.pub.api.PlayerState;
import com.jwplayer.pub.view.JWPlayerView;
import com.mindsea.library.hybridwebview.HybridWebView;
import com.mindsea.library.hybridwebview.NativeView;
import com.mindsea.library.hybridwebview.NativeViewOrHtml;
import com.mindsea.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.BarcelonaToolbar;
import com.solvalor.barcelona.BarcelonaToolbarContainer;
import com.solvalor.barcelona.ContentLoadingView;
import com.solvalor.barcelona.HtmlContentWrapper;
import com.solvalor.barcelona.HybridWebViewClient;
import com.solvalor.barcelona.MenuItemClickHandler;
import com.solvalor.barcelona.NativeViewManager;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.StatusView;
import com.solvalor.barcelona.SupportsFullscreenWebChromeClient;
import com.solvalor.barcelona.activities.StoryContentSource.LoadedStory;
import com.solvalor.barcelona.activities.dynamic.URLPresentationSource;
import com.solvalor.barcelona.ads.AdDebugging;
import com.solvalor.barcelona.ads.DFPAd;
import com.solvalor.barcelona.ads.DFPAdGenerator;
import com.solvalor.barcelona.analytics.AbstractNavigationContext;
import com.solvalor.barcelona.analytics.AnalyticsManager;
import com.solvalor.barcelona.analytics.EventContentType;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.analytics.StoryNavigationContext;
import com.solvalor.barcelona.layout.cells.gallery.GalleryPreviewView;
import com.solvalor.barcelona.mediaDetail.ContentMediaSource;
import com.solvalor.barcelona.mediaDetail.InlineGallerySource;
import com.solvalor.barcelona.mediaDetail.InlineImageSource;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.Author;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.ContentElement;
import com.solvalor.barcelona.persistence.model.FeaturedMedia;
import com.solvalor.barcelona.persistence.model.GalleryContentElement;
import com.solvalor.barcelona.persistence.model.ImageContentElement;
import com.solvalor.barcelona.persistence.model.MediaContentElement;
import com.solvalor.barcelona.persistence.model.Pointer;
import com.solvalor.barcelona.persistence.model.SunshineGirl;
import com.solvalor.barcelona.persistence.model.VideoContentElement;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.StringRef;
import com.solvalor.barcelona.sharing.MediaSharingManager;
import com.solvalor.barcelona.util.FontSizeChanger;
import com.solvalor.barcelona.util.Util;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;

import org.jsoup.Jsoup;

/**
 * Link taps come back through urlWasTapped via HybridWebViewClient, and the end of the page load
 * comes back through domDidLoadForHybridWebView; both are registered in initializeHybridWebView.
 */
public class StoryDetailActivity extends BarcelonaActivity implements HybridWebViewClient.UrlTapListener, HybridWebView.DomDidLoadListener {
    /**
     * Base URL given to loadDataWithBaseURL, so relative references inside the rendered template
     * resolve against it.
     */
    private static final String WEBVIEW_BASE_URL = "https://static.news-app.example";

    public static final String STORY_CONTENT_SOURCE = StoryDetailActivity.class.getName() + ".storyContentSource";
    public static final String CATEGORY_DEPTH_INTENT_KEY = StoryDetailActivity.class.getName() + ".categoryDepth";
    /**
     * Instance-state key for needToReloadAds, so a recreated activity still refreshes its ads on
     * the next resume.
     */
    private static final String RELOAD_ADS_INSTANCE_STATE_KEY = StoryDetailActivity.class.getName() + ".shouldReloadAds";

    /**
     * The story source travels as a Serializable extra and is read back in onCreate with
     * getSerializableExtra. The parent navigation context is added only when present;
     * createNavigationContext reads it with fromNullable, so a missing one becomes absent.
     */
    public static Intent createIntent(final Context context, final StoryContentSource storyContentSource,
                                      final int categoryDepth, final Optional<NavigationContext> parentNavigationContext) {
        final Intent intent = new Intent(context, StoryDetailActivity.class);
        intent.putExtra(STORY_CONTENT_SOURCE, storyContentSource);
        intent.putExtra(CATEGORY_DEPTH_INTENT_KEY, categoryDepth);
        if (parentNavigationContext.isPresent()) {
            intent.putExtra(NavigationContext.INTENT_KEY_PARENT, parentNavigationContext.get());
        }
        return intent;
    }

    /**
     * Page pieces in insertion order: header pieces from configureHeaderContent, then body content
     * and ads from configureBodyContent, then the footer from configureRelatedTopics.
     * buildTemplateMap splits them by type, and addNativeViewsToHybridWebView takes the native
     * ones in this same order.
     */
    private final List<HtmlContentWrapper> nativeViewsOrHtml = Lists.newArrayList();
    private final MenuItemClickHandler menuItemClickHandler = new MenuItemClickHandler();
    /**
     * Stays false until a story loads. onCreateOptionsMenu returns it, so the share menu is hidden
     * until then, and updateView invalidates the menu once it becomes true.
     */
    private boolean optionsMenuVisible;
    private StoryContentSource storyContentSource;
    private StatusView statusView;
    private ContentLoadingView hybridWebViewContentLoadingView;
    private HybridWebView hybridWebView;
    private HybridWebViewClient webViewClient;
    /**
     * One-shot flag set when a load succeeds. updateView shows the loading overlay once and clears
     * the flag, and domDidLoadForHybridWebView later hides the overlay.
     */
    private boolean hybridWebViewContentLoading;
    /**
     * While no story is loaded, this flag decides between the LOADING and ERROR states in
     * updateView.
     */
    private boolean contentReloading;
    private LoadedStory loadedStory;
    /**
     * True from onResume until a page view is actually logged. onPause clears it, so no view is
     * logged while the screen is hidden.
     */
    private boolean needToLogPageView;
    /**
     * Set on every pause and kept across recreation. onResume calls reloadAds while it is true.
     */
    private boolean needToReloadAds;
    /**
     * Set while the injectables are built and reported as page-view properties.
     */
    private boolean hasInlineVideo;
    private boolean hasFeaturedVideo;
    private FrameLayout fullscreenVideoView;
    private int categoryDepth;
    /**
     * Built once by getCachedAds and then reused. Its ads are reloaded on resume and cleaned up in
     * onDestroy.
     */
    private List<DFPAd> cachedAds;
    /**
     * Set by shouldInjectAd when an ad slot falls on an HTML piece that does not end a paragraph.
     * The ad is then placed at the next element that is not such a piece.
     */
    private boolean delayedAdInsertion;
    private DFPAd.DFPAdDebugListener dfpAdDebugListener;
    /**
     * JW player views found inside inline and featured video cells; handlePlayerPlayback checks
     * each one against the screen.
     */
    private final List<JWPlayerView> jwPlayerViewList = Lists.newArrayList();
    private final List<YouTubeThumbnailLoader> youTubeThumbnailLoaders = Lists.newArrayList();
    private final Set<JWPlayerView> autopausedPlayerViews = new HashSet<>();
    /**
     * Futures of optional YouTube video IDs. logPageViewIfNeeded waits for them and reports the
     * first ID that is present.
     */
    private final List<ListenableFuture<Optional<String>>> youtubeVideos = new ArrayList<>();


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate start " + getClass().getName());
        // The source must be present: loadStory calls it without a null check.
        storyContentSource = (StoryContentSource) getIntent().getSerializableExtra(STORY_CONTENT_SOURCE);
        setContentView(R.layout.activity_story_detail);

        //noinspection ConstantConditions
        getWindow().getDecorView().setBackgroundColor(Util.swapColoursForMode(ColorRef.APP_BACKGROUND.get(), Color.BLACK));
        // Defaults to 0 when the extra is missing. getExtras() is non-null for intents from
        // createIntent, because that method always puts extras.
        categoryDepth = getIntent().getExtras().containsKey(CATEGORY_DEPTH_INTENT_KEY) ? getIntent().getExtras().getInt(CATEGORY_DEPTH_INTENT_KEY) : 0;
        // Restores the pending ad reload, so ads refresh even when the activity was recreated
        // between pause and resume.
        if (savedInstanceState != null && savedInstanceState.containsKey(RELOAD_ADS_INSTANCE_STATE_KEY)) {
            needToReloadAds = savedInstanceState.getBoolean(RELOAD_ADS_INSTANCE_STATE_KEY);
        }

        hybridWebViewContentLoadingView = findViewById(R.id.story_loading_view);
        hybridWebViewContentLoadingView.setBackgroundColor(Color.TRANSPARENT);

        statusView = findViewById(R.id.activity_story_detail_no_content_view);
        // Retry from the error view. contentReloading makes updateView show LOADING instead of
        // ERROR while the new fetch runs, and loadStory(false) again allows the pointer fallback.
        statusView.setReloadListener(() -> {
            contentReloading = true;
            loadStory(false);
            updateView();
        });

        // Must run before the scroll listener below, because it assigns hybridWebView.
        initializeHybridWebView();

        // Pause or resume the inline players as they scroll out of or into view.
        hybridWebView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            handlePlayerPlayback();
        });

        // No back button yet; loadStory's success path shows it once the story is loaded.
        configureToolbar(false, false);

        loadStory(false);

        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate finished " + getClass().getName());

    }

    /**
     * Pauses each JW player whose view has left the screen, and resumes it when it comes back. A
     * view counts as visible while its bottom is below the top of the screen and its top is above
     * the display height. For example, with a 2000px display, a 600px player at y = -700 is off
     * screen (bottom -100), and at y = -500 it is visible. Each player that is paused here is
     * remembered, so only a pause made here, not one by the user, triggers the automatic resume.
     */
    private void handlePlayerPlayback() {
        jwPlayerViewList.forEach(el -> {
            int[] location = new int[2];
            el.getLocationOnScreen(location);
            int viewY = location[1];
            JWPlayer player = el.getPlayer();
            // Display height is the lower bound of the visible band; the top of the screen, 0, is
            // the upper one.
            int height = Util.getDisplaySize().y;
            if (el.getHeight() + viewY > 0 && viewY < height) {

                //Resume playback that was paused because the player left the view
                if (player.getState() == PlayerState.PAUSED && autopausedPlayerViews.remove(el)) {
                    player.play();
                }
            } else {
                // Only a PLAYING player is paused. Players in other states are left alone and are
                // not marked for the automatic resume.
                if (player.getState() == PlayerState.PLAYING) {
                    autopausedPlayerViews.add(el);
                    player.pause();
                }
            }

        });
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_article_detail_menu, menu);
        Util.tintMenuIcons(menu);
        // Sharing needs the loaded story's content. Before the load finishes the click does
        // nothing, but it still returns true, so the click counts as handled.
        MenuItem item = menu.findItem(R.id.share_MenuItem);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                FirebaseCrashlytics.getInstance().log("Crashlytics.log menu click " + getClass().getName() + " menu " + item.toString());
                if (loadedStory == null) {
                    return true;
                }

                final Content content = loadedStory.getStory().getContent();
                if (content != null) {
                    MediaSharingManager.getInstance().shareContent(StoryDetailActivity.this, content);
                }
                return true;
            }
        });
        // Returning false keeps the menu hidden until a story loads; updateView then calls
        // invalidateOptionsMenu, which runs this method again.
        return optionsMenuVisible;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops page-view logging while hidden, so the next onResume logs a fresh view.
        needToLogPageView = false;
        needToReloadAds = true;
        hybridWebView.onPause();
        // Players that are off screen at this moment are paused and marked; those on screen keep
        // their state.
        handlePlayerPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        needToLogPageView = true;
        hybridWebView.onResume();
        // If the story is not loaded yet, createNavigationContext throws and the flag stays true,
        // so loadStory's success path logs the view instead.
        logPageViewIfNeeded();
        handlePlayerPlayback();
        if (needToReloadAds) {
            // Each cached ad decides for itself whether a reload is needed.
            reloadAds();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ads from getCachedAds get cleanup() here; the list is null or empty when no app config
        // was cached.
        if (cachedAds != null && !cachedAds.isEmpty()) {
            for (final DFPAd cachedAd : cachedAds) {
                cachedAd.cleanup();
            }
        }

        for (YouTubeThumbnailLoader youTubeThumbnailLoader : youTubeThumbnailLoaders) {
            youTubeThumbnailLoader.release();
        }

    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(RELOAD_ADS_INSTANCE_STATE_KEY, needToReloadAds);
    }

    /**
     * Throws while loadedStory is null; logPageViewIfNeeded relies on this to skip logging before
     * a load. An absent origin URL path becomes an empty string.
     */
    private NavigationContext createNavigationContext() {
        final Optional<NavigationContext> parentNavigationContext = Optional.fromNullable((NavigationContext) getIntent().getSerializableExtra(AbstractNavigationContext.INTENT_KEY_PARENT));
        return new StoryNavigationContext(parentNavigationContext,
                loadedStory.getStory().getContent().getId(), loadedStory.getStory().getContent().getHeadline(), loadedStory.getStory().getContent().getOriginUrlPath().or(""));
    }

    private void logPageViewIfNeeded() {
        if (!needToLogPageView) {
            return;
        }

        final NavigationContext navigationContext;
        try {
            // Any failure here means there is nothing to log yet; the flag stays set so a later
            // call can retry.
            navigationContext = createNavigationContext();
        } catch (Exception e) {
            return;
        }

        HashMap<String, String> eventProperties = new HashMap<>();
        // Errors while reading story fields are only logged. The page view is still sent with
        // whatever properties were added before the error.
        try {
            if (loadedStory.getStory().getContent().getPublishedOn().isPresent()) {
                eventProperties.put("storyDate", loadedStory.getStory().getContent().getPublishedOn().get().toString());
                eventProperties.put("timezone", loadedStory.getStory().getContent().getPublishedOn().get().getZone().getID());
            }
            List<String> authors = new ArrayList<>();
            for (Author author : loadedStory.getStory().getContent().getAuthors()) {
                authors.add(author.getName());
            }

            // skipNulls drops authors without a name; with no authors the byline is an empty
            // string.
            eventProperties.put("writerByline", Joiner.on(",").skipNulls().join(authors));
            eventProperties.put("wcmID", loadedStory.getStory().getContent().getId());

            // When featured media has both an image and a video, the later put wins and "Video" is
            // reported. A story without featured media reports none.
            final Optional<FeaturedMedia> featuredMedia = loadedStory.getStory().getContent().getFeaturedMedia();
            if (featuredMedia.isPresent() && featuredMedia.get().getImage().isPresent()) {
                eventProperties.put("featuredMedia", "Image");
            }
            if (featuredMedia.isPresent() && featuredMedia.get().getVideo().isPresent()) {
                eventProperties.put("featuredMedia", "Video");
            }

            // Only remote sources can mark a push-notification open; other sources never add this
            // property.
            if (storyContentSource instanceof StoryContentSource.RemoteStoryContentSource && ((StoryContentSource.RemoteStoryContentSource) storyContentSource).isPushNotification()) {
                eventProperties.put("isPushNotification", "true");
            }

        } catch (Exception e) {
            Log.d("Error in Log Page for story info");
        }


        // Video stories wait for the YouTube ID lookups before logging, so the event can carry a
        // video ID.
        if (hasInlineVideo || hasFeaturedVideo) {
            if (hasInlineVideo) {
                eventProperties.put("hasInlineVideo", "true");
            }
            if (hasFeaturedVideo) {
                eventProperties.put("hasFeaturedVideo", "true");
            }

            // successfulAsList completes once every future is done and puts null in place of each
            // failed or cancelled result; get() waits for that.
            ListenableFuture<List<Optional<String>>> successfulYouTubeVideos = Futures.successfulAsList(youtubeVideos);
            try {
                List<Optional<String>> youTubeVideoIds = successfulYouTubeVideos.get();
                for (Optional<String> videoId : youTubeVideoIds) {
                    if (videoId.isPresent()) {
                        eventProperties.put("hasVideo", "true");
                        eventProperties.put("videoID", videoId.get());
                        // Only the first ID that is present is reported, even when several videos
                        // resolve.
                        break;
                    }
                }

                AnalyticsManager.getInstance().logPageView(navigationContext, EventContentType.Story, Optional.of(eventProperties));
                needToLogPageView = false;
                // Returns here so the plain log below does not send a second event. If anything in
                // this block throws, the code falls through and logs once below, keeping the video
                // flags already set.
                return;
            } catch (Exception e) {
                Log.d("Error in Log Page for video info");
            }
        }

        AnalyticsManager.getInstance().logPageView(navigationContext, EventContentType.Story, Optional.of(eventProperties));
        needToLogPageView = false;

    }

    /**
     * The first attempt passes false. On failure it retries once with true, and only a failure of
     * that second attempt shows the error state. Callbacks run on the main-thread executor, so
     * view updates here are on the UI thread.
     */
    private void loadStory(final boolean loadFromPointerWhenError) {
        final ListenableFuture<LoadedStory> loadStory = storyContentSource.loadStory(loadFromPointerWhenError);
        Futures.addCallback(loadStory, new FutureCallback<LoadedStory>() {
            @Override
            public void onSuccess(final LoadedStory result) {
                // The fetch can finish after the activity is gone; touching views then is skipped.
                if (isDestroyed()) {
                    return;
                }
                loadedStory = result;
                Log.d("Successfully fetched Story for key: %s", loadedStory.getStoryContentKey());
                contentReloading = false;
                optionsMenuVisible = true;
                // Set before updateView so the loading overlay appears while the web view renders.
                hybridWebViewContentLoading = true;
                updateView();
                configureToolbar(false, true);
                // Builds the navigation context once and passes it to the body builders, after
                // loadedStory is assigned, because both need the story.
                configureHybridWebView(createNavigationContext());
                logPageViewIfNeeded();
            }

            @Override
            public void onFailure(final Throwable t) {
                if (!loadFromPointerWhenError) {
                    loadStory(true);
                } else {
                    Log.d("Fetch failed: %s", Throwables.getStackTraceAsString(t));
                    contentReloading = false;
                    updateView();
                }
            }
        }, BarcelonaApplication.getApplication().getMainThreadExecutor());
    }

    private void updateView() {
        StatusView.Status statusViewStatus = StatusView.Status.HIDDEN;
        // The status view is hidden whenever a story is present, whether or not the web view has
        // finished loading.
        if (loadedStory == null) {
            statusViewStatus = contentReloading ? StatusView.Status.LOADING : StatusView.Status.ERROR;
        }
        statusView.setStatus(statusViewStatus);

        if (hybridWebViewContentLoading) {
            hybridWebViewContentLoadingView.showLoading(true);
            hybridWebViewContentLoading = false;
        }

        if (optionsMenuVisible) {
            invalidateOptionsMenu();
        }

    }

    private void configureToolbar(final boolean isHomeActivity, final boolean showBackButton) {
        final BarcelonaToolbarContainer customViewContainer = findViewById(R.id.activity_story_detail_toolbar_wrapper);
        // Both calls in this class pass false, so the masthead stays hidden here.
        customViewContainer.setMastheadVisible(isHomeActivity);

        final BarcelonaToolbar customView = customViewContainer.findViewById(R.id.barcelona_toolbar);
        if (customView != null) {
            setSupportActionBar(customView);
            final ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setTitle("");
                supportActionBar.setDisplayHomeAsUpEnabled(showBackButton);
                if (showBackButton) {
                    Util.tintToolbarBackButton(supportActionBar, this);
                }
            }
        }
    }

    private void initializeHybridWebView() {
        hybridWebView = findViewById(R.id.activity_story_detail_hybrid_web_view);
        hybridWebView.setDomDidLoadListener(this);

        webViewClient = new HybridWebViewClient();
        webViewClient.setTapListener(this);
        hybridWebView.setWebViewClient(webViewClient);

        fullscreenVideoView = findViewById(R.id.activity_story_fullscreen_video_view);

        // Fullscreen video works only when the layout has the fullscreen container; without it the
        // web view keeps its default chrome client.
        if (fullscreenVideoView != null) {
            final SupportsFullscreenWebChromeClient supportsFullscreenWebChromeClient = new SupportsFullscreenWebChromeClient(fullscreenVideoView);
            hybridWebView.setWebChromeClient(supportsFullscreenWebChromeClient);
        }

    }

    private void configureHybridWebView(final NavigationContext navigationContext) {
        // Load and render the HTML content from local resources.
        if (loadedStory == null) {
            Log.d("Received a null story object, unable to initialize the Hybrid Web View");
            throw new RuntimeException();
        }

        // Built before the body is configured, because injectAd attaches this listener to each ad.
        dfpAdDebugListener = AdDebugging.buildAdDebugListener(this);
        // Order matters: header, body and footer pieces are appended to nativeViewsOrHtml in this
        // order, and the template map keeps that order within each section.
        configureHeaderContent();
        configureBodyContent(navigationContext);
        configureRelatedTopics();

        final String html;
        try {
            html = Util.readRawResource(BarcelonaApplication.getApplication().getApplicationContext(), R.raw.article_detail, "UTF-8");
        } catch (final Throwable throwable) {
            Log.exception(throwable, "Error reading R.raw.article_detail");
            // If the template cannot be read, nothing is rendered and no native views are added;
            // the loading overlay stays up.
            return;
        }
        final Mustache.Compiler compiler = Mustache.compiler();
        final Template template = compiler.compile(html);
        // The template fills its placeholders from buildTemplateMap, which also reads the CSS
        // resource and throws if that fails.
        hybridWebView.loadDataWithBaseURL(WEBVIEW_BASE_URL, template.execute(buildTemplateMap()), "text/html", "utf-8", null);
        // Native views are handed over after loadDataWithBaseURL, using the same list that
        // produced the HTML, so the two stay in the same order.
        addNativeViewsToHybridWebView();
    }

    private void configureHeaderContent() {
        // Header order: featured media, then byline, then the optional font-size control. Each
        // view builder may return null, and a null view is left out.
        final NativeView cellNativeView = getNativeViewForFeaturedMedia();
        if (cellNativeView != null) {
            nativeViewsOrHtml.add(new HtmlContentWrapper(cellNativeView, HtmlContentWrapper.HtmlContentType.HEADER));
        }

        final NativeView cellByline = NativeViewManager.storyDetailBylineNativeView(loadedStory.getStory(), hybridWebView);
        if (cellByline != null) {
            nativeViewsOrHtml.add(new HtmlContentWrapper(cellByline, HtmlContentWrapper.HtmlContentType.HEADER));
        }

        //inline font provider
        if (FontSizeChanger.shouldDisplayInlineFontViewer()) {
            final NativeView cellFontProvider = NativeViewManager.fontSizeChangeView(hybridWebView, true, ColorRef.CTA_CELL_BACKGROUND.get(), false, false, false);
            // processInlineFontViews runs when the control is created; its effect is inside
            // FontSizeChanger.
            FontSizeChanger.processInlineFontViews();
            nativeViewsOrHtml.add(new HtmlContentWrapper(cellFontProvider, HtmlContentWrapper.HtmlContentType.HEADER));
        }
    }

    /**
     * Walks the body elements and inserts ads between them. paragraphCount counts paragraphs since
     * the last ad, and indexToBeInserted is both the number of ads placed and the index into
     * cachedAds. The local cachedAds is the same list getCachedAds stores in the field.
     */
    private void configureBodyContent(final NavigationContext navigationContext) {
        // Each element is tested for an ad right after it is added, so an ad always follows the
        // element that triggered it.
        final List<NativeViewOrHtml> nativeViewOrHtmlList = getHybridWebViewInjectables(navigationContext);
        int indexToBeInserted = 0;
        int paragraphCount = 0;
        // Null when no app config is cached; every ad step below is then skipped.
        final List<DFPAd> cachedAds = getCachedAds(nativeViewOrHtmlList);

        for (final NativeViewOrHtml contentNativeView : nativeViewOrHtmlList) {
            final HtmlContentWrapper htmlContentWrapper;
            // An HTML piece counts as a paragraph only when it ends with a closing p tag. Headings
            // and other fragments are added without counting.
            if (contentNativeView.getHtmlString() != null) {
                htmlContentWrapper = new HtmlContentWrapper(contentNativeView.getHtmlString(), HtmlContentWrapper.HtmlContentType.CONTENT);
                nativeViewsOrHtml.add(htmlContentWrapper);
                if (contentNativeView.getHtmlString().endsWith("</p>")) {
                    paragraphCount += 1;
                }
            } else if (contentNativeView.getNativeView() != null && contentNativeView.getNativeView().getHtml() != null) {
                htmlContentWrapper = new HtmlContentWrapper(contentNativeView.getNativeView(), HtmlContentWrapper.HtmlContentType.CONTENT);
                nativeViewsOrHtml.add(htmlContentWrapper);
                paragraphCount += 1;
            }
            if (!delayedAdInsertion) {
                // The cached config is checked first because shouldInjectAd reads it without a
                // null check. Example with frequency 3 and maximum 2: ads follow paragraphs 3 and
                // 6; a 9th paragraph gets no third ad.
                if (AppConfig.readCachedAppConfig() != null && shouldInjectAd(paragraphCount, indexToBeInserted, contentNativeView)) {
                    injectAd(cachedAds,  indexToBeInserted);
                    indexToBeInserted += 1;
                    // Resetting to 0 makes the spacing count paragraphs since the last ad, not
                    // since the start of the story.
                    paragraphCount = 0;
                }
            } else if (AppConfig.readCachedAppConfig() != null && shouldInjectAd(0, indexToBeInserted, contentNativeView)) {
                injectAd(cachedAds,  indexToBeInserted);
                indexToBeInserted += 1;
                paragraphCount = 0;
            }
        }
        // Stories too short for spacing-based ads still get one ad, the first cached ad, appended
        // after all content. Without a cached app config there are no ads.
        if (indexToBeInserted == 0 && cachedAds != null) {
            injectAd(cachedAds,  indexToBeInserted);
        }
    }

    /**
     * indexToBeInserted must be smaller than cachedAds.size(). getCachedAds sizes that list from
     * getAdCountForContentElements, using the same spacing rule.
     */
    private void injectAd(final List<DFPAd> cachedAds, final int indexToBeInserted) {
        // The ad at this index must exist in cachedAds; get throws IndexOutOfBoundsException
        // otherwise.
        final DFPAd contentAd = cachedAds.get(indexToBeInserted);
        contentAd.setDfpAdDebugListener(dfpAdDebugListener);
        contentAd.loadAd();
        // Each ad becomes a CONTENT piece, so it lands in the body between the elements around it.
        final NativeView adView = NativeViewManager.smallAd(contentAd);
        final HtmlContentWrapper htmlContentWrapper = new HtmlContentWrapper(adView, HtmlContentWrapper.HtmlContentType.CONTENT);
        nativeViewsOrHtml.add(htmlContentWrapper);
    }

    @Nullable
    private List<DFPAd> getCachedAds(final List<NativeViewOrHtml> nativeViewOrHtmlList) {
        if (AppConfig.readCachedAppConfig() == null) {
            return null;
        }
        // The list is built only on the first call; later calls reuse it even if the element list
        // differs.
        if (cachedAds == null || cachedAds.isEmpty()) {
            cachedAds = new ArrayList<>();
            final int numberOfAdsToBeGenerated = getAdCountForContentElements(nativeViewOrHtmlList);
            // The first ad always uses position 0. With at least 3 ads wanted, position 1 is added
            // next. The loop then fills the rest from the next free position upward. For example,
            // with 5 ads wanted the positions are 0, 1, 2, 3, 4; with 2 wanted they are 0 and 1;
            // with 0 or 1 wanted only position 0 exists.
            final DFPAd contentAd = DFPAdGenerator.getContentAd(loadedStory.getStory().getContent(), 0, numberOfAdsToBeGenerated, false);
            cachedAds.add(contentAd);
            if (numberOfAdsToBeGenerated >= 3) {
                final DFPAd secondContentAd = DFPAdGenerator.getContentAd(loadedStory.getStory().getContent(), 1, numberOfAdsToBeGenerated, false);
                cachedAds.add(secondContentAd);
            }
            for (int i = cachedAds.size(); i < numberOfAdsToBeGenerated; i++) {
                    final DFPAd ad = DFPAdGenerator.getContentAd(loadedStory.getStory().getContent(), i, numberOfAdsToBeGenerated, false);
                    cachedAds.add(ad);
            }
        }
        return cachedAds;
    }

    private boolean shouldInjectAd(final int paragraphCount, final int adCount, final NativeViewOrHtml nativeViewOrHtml) {
        final AppConfig appConfig = AppConfig.readCachedAppConfig();
        // Maximum ads per story from the cached config. Once adCount reaches it, no rule below can
        // place another ad.
        final int maxAdCount = appConfig.getAdConfig().getStoryFrequencyMax();
        if (adCount >= maxAdCount) {
            return false;
        }
        // A deferred ad is placed at the first element that is not a non-paragraph HTML piece, and
        // the deferral ends there.
        if (delayedAdInsertion && !adPlacementIsBetweenParagraphElements(nativeViewOrHtml)) {
            delayedAdInsertion = false;
            return true;
        }
        // Fires on each exact multiple of the story frequency. With frequency 4, a count of 4
        // triggers an ad, and 5 to 7 do not.
        if ((paragraphCount > 0) && (paragraphCount % appConfig.getAdConfig().getStoryFrequency() == 0)){
            // A slot that lands on a non-paragraph HTML piece is not used; the ad is deferred
            // instead.
            if (adPlacementIsBetweenParagraphElements(nativeViewOrHtml)) {
                delayedAdInsertion = true;
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean adPlacementIsBetweenParagraphElements(final NativeViewOrHtml nativeViewOrHtml) {
        // True only for HTML strings that do not end a paragraph; native views have a null HTML
        // string and always give false.
        return (nativeViewOrHtml.getHtmlString() != null && !nativeViewOrHtml.getHtmlString().endsWith("</p>"));
    }

    private void reloadAds() {
        if (cachedAds != null && !cachedAds.isEmpty()) {
            for (final DFPAd cachedAd : cachedAds) {
                cachedAd.reloadIfNecessary();
            }
        }
    }

    private void configureRelatedTopics() {
        // Related topics need tags to be present and at least one category; otherwise the story
        // has no footer.
        if (!loadedStory.getStory().getContent().getTags().isPresent() || loadedStory.getStory().getContent().getCategories().size() == 0) {
            return;
        }
        final NativeView cellRelatedTopics = NativeViewManager.relatedTopics(loadedStory.getStory(), hybridWebView, createNavigationContext());
        nativeViewsOrHtml.add(new HtmlContentWrapper(cellRelatedTopics, HtmlContentWrapper.HtmlContentType.FOOTER));
    }

    private Map<String, String> buildTemplateMap() {
        final String bodyStyle;
        try {
            // Unlike the template read in configureHybridWebView, a failure here is rethrown as a
            // RuntimeException.
            bodyStyle = Util.readRawResource(BarcelonaApplication.getApplication().getApplicationContext(), R.raw.story_body, "UTF-8");
        } catch (final Throwable throwable) {
            Log.exception(throwable, "Error reading R.raw.article_detail");
            throw new RuntimeException(throwable);
        }

        final StringBuilder headerBuilder = new StringBuilder();
        final StringBuilder contentBuilder = new StringBuilder();
        final StringBuilder footerBuilder = new StringBuilder();
        // Each section keeps the relative order of its pieces from nativeViewsOrHtml.
        for (HtmlContentWrapper contentWrapper : nativeViewsOrHtml) {
            switch (contentWrapper.getContentType()) {
                case HEADER:
                    headerBuilder.append(contentWrapper.getHtml());
                    break;
                case CONTENT:
                    contentBuilder.append(contentWrapper.getHtml());
                    break;
                case FOOTER:
                    footerBuilder.append(contentWrapper.getHtml());
                    break;
            }
        }
        final String header = headerBuilder.toString();
        // Only the body passes through Jsoup: the concatenated fragments are parsed as a document
        // and the inner HTML of its body is taken, so the markup is normalized before it is
        // inserted. Header and footer are used as they are.
        final String content = Jsoup.parse(contentBuilder.toString()).body().html();
        final String footer = footerBuilder.toString();
        final String paperType = StringRef.PAPER_TYPE.get();
        final String propertyShortName = StringRef.PROPERTY_SHORT_NAME.get();

        final Map<String, String> map = new HashMap<>();
        map.put("paperType", paperType);
        map.put("propertyShortName", propertyShortName);
        map.put("css", bodyStyle);
        map.put("header", header);
        map.put("content", content);
        map.put("footer", footer);
        // Always "phone" in this activity.
        map.put("deviceClass", "phone");
        // Empty when no font size is stored, so the template adds no size class.
        map.put("textFontSize", FontSizeChanger.isFontSizeStored() ? FontSizeChanger.getStoredFontSize().get().getCssClass() : "");
        return map;
    }

    private NativeView getNativeViewForFeaturedMedia() {

        final NativeViewManager.GalleryPreviewNativeViewWithMediaClickDispatcher galleryPreviewNativeViewWithMediaClickDispatcher = NativeViewManager.cellGalleryPreviewNativeView(
                loadedStory.getStory(), categoryDepth, hybridWebView);
        // The listener is a plain object whose @Subscribe method receives
        // MediaContentElementClickedEvent through Guava's event-bus annotation.
        galleryPreviewNativeViewWithMediaClickDispatcher.mediaClickDispatcher.setMediaClickListener(new Object() {
            @Subscribe
            public void mediaClicked(final GalleryPreviewView.MediaContentElementClickedEvent event) {
                final Intent intent;
                final MediaContentElement mediaContentElement = event.getMediaContentElement();
                final ContentMediaSource mediaSource = new ContentMediaSource(loadedStory.getStoryContentKey(), loadedStory.getDatabaseCollection());
                // The position is looked up among all media of the story's content. When the
                // element is not found the full media list opens in the scrolling view; otherwise
                // the paging view opens at that index.
                final int index = loadedStory.getStory().getContent().getAllMedia().indexOf(mediaContentElement);
                if (index == -1) {
                    Log.e("Received a click event for missing MediaContentElement %s in Content %s", mediaContentElement, loadedStory.getStory());
                    intent = ScrollingMediaActivity.createIntent(StoryDetailActivity.this, mediaSource, Optional.of(createNavigationContext()));
                } else {
                    intent = PagingMediaActivity.Companion.createIntent(StoryDetailActivity.this, index, mediaSource, Optional.of(createNavigationContext()));
                }


                startActivity(intent);
            }
        });
        return galleryPreviewNativeViewWithMediaClickDispatcher.nativeView;
    }

    private NativeViewOrHtml getNativeViewForGalleryContentElement(final GalleryContentElement galleryContentElement, final int contentPosition) {
        final NativeViewManager.GalleryPreviewNativeViewWithMediaClickDispatcher galleryPreviewNativeViewWithMediaClickDispatcher = NativeViewManager.mediaContentListProviderNativeView(galleryContentElement, hybridWebView, loadedStory.getStory());
        galleryPreviewNativeViewWithMediaClickDispatcher.mediaClickDispatcher.setMediaClickListener(new Object() {
            @Subscribe
            public void mediaClicked(final GalleryPreviewView.MediaContentElementClickedEvent event) {
                final MediaContentElement mediaContentElement = event.getMediaContentElement();
                FirebaseCrashlytics.getInstance().log("Crashlytics.log galleryPreviewNativeViewWithMediaClickDispatcher media " + getClass().getName());
                // contentPosition is the element's zero-based index among the story's content
                // elements, so the media screen can find this gallery again.
                final InlineGallerySource mediaSource = new InlineGallerySource(loadedStory.getStoryContentKey(), loadedStory.getDatabaseCollection(), contentPosition);
                // The index is taken within this gallery only; -1 opens the scrolling view with no
                // start index.
                final int index = galleryContentElement.getAllMedia().indexOf(mediaContentElement);
                final Intent intent;
                if (index == -1) {
                    Log.e("Received a click event for missing MediaContentElement %s in Content %s", mediaContentElement, loadedStory.getStory());
                    intent = ScrollingMediaActivity.createIntent(StoryDetailActivity.this, mediaSource, Optional.of(createNavigationContext()));
                } else {
                    intent = ScrollingMediaActivity.createIntent(StoryDetailActivity.this, mediaSource, index, Optional.of(createNavigationContext()));
                }

                startActivity(intent);
            }
        });
        return new NativeViewOrHtml(galleryPreviewNativeViewWithMediaClickDispatcher.nativeView);
    }

    private NativeViewOrHtml getNativeViewForImageContentElement(final ImageContentElement imageContentElement, final int contentPosition) {
        final NativeViewManager.GalleryPreviewNativeViewWithMediaClickDispatcher galleryPreviewNativeViewWithMediaClickDispatcher = NativeViewManager.mediaContentListProviderNativeView(imageContentElement, hybridWebView, loadedStory.getStory());
        galleryPreviewNativeViewWithMediaClickDispatcher.mediaClickDispatcher.setMediaClickListener(new Object() {
            @Subscribe
            public void mediaClicked(final GalleryPreviewView.MediaContentElementClickedEvent event) {
                FirebaseCrashlytics.getInstance().log("Crashlytics.log galleryPreviewNativeViewWithMediaClickDispatcher " + getClass().getName());
                final InlineImageSource imageSource = new InlineImageSource(loadedStory.getStoryContentKey(), loadedStory.getDatabaseCollection(), contentPosition);
                // A single inline image always opens at page 0, and no navigation context is
                // passed here, unlike the gallery and featured-media clicks.
                final Intent intent = PagingMediaActivity.Companion.createIntent(StoryDetailActivity.this, 0, imageSource, Optional.<NavigationContext>absent());
                startActivity(intent);
            }
        });
        return new NativeViewOrHtml(galleryPreviewNativeViewWithMediaClickDispatcher.nativeView);
    }

    private List<NativeViewOrHtml> getHybridWebViewInjectables(final NavigationContext navigationContext) {

        final List<NativeViewOrHtml> injectableViews = new ArrayList<>();
        // SunshineGirl and Pointer content start with an excerpt; content that is both gets two
        // excerpts.
        if (loadedStory.getStory().getContent() instanceof SunshineGirl) {
            injectableViews.add(Content.makeExcerptHybridWebViewInjectable(loadedStory.getStory().getContent()));
        }
        if (loadedStory.getStory().getContent() instanceof Pointer) {
            injectableViews.add(Content.makeExcerptHybridWebViewInjectable(loadedStory.getStory().getContent()));
        }
        // Zero-based index of each content element, passed to the inline media sources before it
        // is incremented.
        int position = 0;
        for (final ContentElement contentElement : loadedStory.getStory().getContent().getContentElements()) {
            if (contentElement instanceof GalleryContentElement) {
                final NativeViewOrHtml nativeViewCellForContentElement = getNativeViewForGalleryContentElement((GalleryContentElement) contentElement, position);
                injectableViews.add(nativeViewCellForContentElement);
            } else if (contentElement instanceof ImageContentElement) {
                final ImageContentElement imageContentElement = (ImageContentElement) contentElement;
                final NativeViewOrHtml nativeViewCellForImageContentElement = getNativeViewForImageContentElement(imageContentElement, position);
                injectableViews.add(nativeViewCellForImageContentElement);
            } else if (contentElement instanceof VideoContentElement) {
                hasInlineVideo = true;
                NativeViewOrHtml videoCell = NativeViewManager.videoElementNativeViewOrHtml((VideoContentElement) contentElement, hybridWebView);
                if (videoCell.getNativeView() != null) {
                    // A video cell may be plain HTML or a native view; only native cells holding a
                    // JW player take part in the scroll pause and resume.
                    JWPlayerView jwPlayerView = videoCell.getNativeView().getView().findViewById(R.id.jw_player);
                    if (jwPlayerView != null) {
                        jwPlayerViewList.add(jwPlayerView);
                    }
                }

                injectableViews.add(videoCell);
            } else {
                injectableViews.add(contentElement.makeInjectable(hybridWebView));
            }

            //handle featured video
            if (++position == 1) {
                final Optional<FeaturedMedia> featuredMedia = loadedStory.getStory().getContent().getFeaturedMedia();
                if (featuredMedia.isPresent() && featuredMedia.get().getVideo().isPresent()) {
                    hasFeaturedVideo = true;
                    final VideoContentElement videoContentElement = featuredMedia.get().getVideo().get();
                    final NativeViewOrHtml videoCell = NativeViewManager.videoElementNativeViewOrHtml(videoContentElement, hybridWebView);

                    if (videoCell.getNativeView() != null) {
                        JWPlayerView jwPlayerView = videoCell.getNativeView().getView().findViewById(R.id.jw_player);
                        if (jwPlayerView != null) {
                            jwPlayerViewList.add(jwPlayerView);
                        }
                    }

                    injectableViews.add(videoCell);
                }
            }
        }

        return injectableViews;
    }

    private void addNativeViewsToHybridWebView() {
        // Only pieces with a native view are passed on; HTML-only pieces already sit in the
        // rendered markup.
        final List<NativeView> nativeViews = Lists.newArrayList();
        for (final HtmlContentWrapper contentWrapper : nativeViewsOrHtml) {
            if (contentWrapper.getNativeView() != null) {
                nativeViews.add(contentWrapper.getNativeView());
            }
        }
        hybridWebView.addNativeViews(nativeViews);
    }

    @Override
    public void domDidLoadForHybridWebView(final HybridWebView hybridWebView) {
        // The Handler is created in this callback, so the runnable runs on this thread's looper.
        // The overlay is hidden with an animation 250 ms after the DOM loads.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hybridWebViewContentLoadingView.showLoadingAnimated(false);
            }
        }, 250);
        // Refreshes the status view and menu once the page is ready.
        updateView();
    }

    public void menuItemClicked(final MenuItem menuItem) {
        menuItemClickHandler.menuItemClicked(menuItem);
    }

    @Override
    public void urlWasTapped(final String urlString) {
        FirebaseCrashlytics.getInstance().log("Crashlytics.log urlWasTapped " + getClass().getName() + " URL " + urlString);
        final Uri uri = Uri.parse(urlString);
        if (uri == null) {
            return;
        }

        // SoundCloud links are recognized by an "intent" prefix and the word soundcloud anywhere
        // in the URI, in any letter case.
        if (uri.toString().startsWith("intent") && uri.toString().toLowerCase().contains("soundcloud")) {
            launchSoundcloud(uri);
        } else if (uri.toString().startsWith("mailto")) {
            launchEmail(uri);
        } else {
            // Every other link must parse as an http or https URL; HttpUrl.parse returns null
            // otherwise, and the tap is logged and dropped.
            final HttpUrl targetUrl = HttpUrl.parse(urlString);
            if (targetUrl == null) {
                // Reads loadedStory, which is set whenever content has been rendered and can be
                // tapped.
                Log.exception(new IllegalArgumentException(), "Unable to parse url %s within story id: %s", urlString, loadedStory.getStory().getContent().getId());
                return;
            }
            startActivity(DynamicPresentationActivity.newIntent(this, new URLPresentationSource(targetUrl.toString(), Optional.of(createNavigationContext()))));
        }
    }

    private void launchSoundcloud(final Uri uri) {
        try {
            // Takes the text between "tracks:" and the following "#". For example,
            // "...tracks:12345#..." gives the ID 12345, which is then opened as a sounds URI. A
            // missing marker makes substring throw, and that is caught below.
            String trackAndId = uri.toString().substring(uri.toString().indexOf("tracks:"));
            String trackId = trackAndId.substring(trackAndId.indexOf(":") + 1, trackAndId.indexOf("#"));
            final Intent launchSoundcloud = new Intent(Intent.ACTION_VIEW, Uri.parse(("soundcloud://sounds:" + trackId)));
            startActivity(launchSoundcloud);
        } catch (Exception e) {
            Log.e("Couldn't launch package");
            Toast.makeText(this, "App may not be installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void launchEmail(final Uri uri) {
        // Everything after the first colon becomes the recipient, including any query part of the
        // mailto URI.
        String emailAddress = uri.toString().substring(uri.toString().indexOf(":") + 1);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        // A chooser is always shown, so the user picks the mail app.
        startActivity(Intent.createChooser(emailIntent, ""));
    }

    /**
     * Counts ads with the same paragraph rule as configureBodyContent, but never resets the count
     * and ignores the maximum. With frequency 3 and 7 paragraphs it gives 2, at paragraphs 3 and
     * 6. Reads the cached config without a null check, so callers must ensure one exists, as
     * getCachedAds does.
     */
    public int getAdCountForContentElements(List<NativeViewOrHtml> nativeViewOrHtmlList) {
        final int storiesAdFrequency = AppConfig.readCachedAppConfig().getAdConfig().getStoryFrequency();
        int adCount = 0;
        int paragraphCount = 0;
        for (final NativeViewOrHtml contentNativeView : nativeViewOrHtmlList) {
            if (contentNativeView.getHtmlString() != null && contentNativeView.getHtmlString().endsWith("</p>")) {
                paragraphCount += 1;
            } else if (contentNativeView.getNativeView() != null && contentNativeView.getNativeView().getHtml() != null) {
                paragraphCount += 1;
            } else {
                // Non-paragraph pieces are skipped entirely and never trigger a count.
                continue;
            }
            if (paragraphCount % storiesAdFrequency == 0) {
                adCount += 1;
            }
        }
        return adCount;
    }
}
