/*
 * A story detail screen. It loads one story asynchronously from the StoryContentSource passed in
 * its arguments, turns the story into an ordered list of header, body and footer pieces (featured
 * media, byline, font size control, content elements, videos, ads placed at paragraph intervals,
 * related topics), renders them through a Mustache template into a HybridWebView and then attaches
 * the native views. The fragment fields carry the loaded story, that piece list, the cached ads
 * and the analytics flags between the lifecycle callbacks, the load callback and the build
 * methods. onActivityCreated has to set up the web view before loadStory runs, because the build
 * and scroll handling both use it. Resume and pause drive page view logging, ad reloads and
 * pausing or resuming JW players that scroll out of or back into view. Tapped links are routed to
 * SoundCloud, email or an in-app web page.
 */
package com.solvalor.barcelona.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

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
import com.solvalor.barcelona.ContentLoadingView;
import com.solvalor.barcelona.HtmlContentWrapper;
import com.solvalor.barcelona.HybridWebViewClient;
import com.solvalor.barcelona.MenuItemClickHandler;
import com.solvalor.barcelona.NativeViewManager;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.StatusView;
import com.solvalor.barcelona.SupportsFullscreenWebChromeClient;
import com.solvalor.barcelona.activities.DynamicPresentationActivity;
import com.solvalor.barcelona.activities.PagingMediaActivity;
import com.solvalor.barcelona.activities.ScrollingMediaActivity;
import com.solvalor.barcelona.activities.StoryContentSource;
import com.solvalor.barcelona.activities.StoryDetailActivity;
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
 * Serves as its own web view tap listener, which receives urlWasTapped, and as its own DOM-loaded
 * listener, which receives domDidLoadForHybridWebView; initializeHybridWebView registers both.
 */
public class StoryDetailFragment extends BarcelonaFragment implements HybridWebViewClient.UrlTapListener, HybridWebView.DomDidLoadListener {
    public static final String TAG = "StoryDetailFragment";
    /**
     * Passed as the base URL to loadDataWithBaseURL, so relative URLs in the rendered template
     * resolve against it.
     */
    private static final String WEBVIEW_BASE_URL = "https://cdn.example";
    /**
     * Argument keys are prefixed with the activity class name, and newFragment and
     * onActivityCreated must use the same constants to write and read them.
     */
    public final static String STORY_CONTENT_SOURCE = StoryDetailActivity.class.getName() + ".storyContentSource";
    public final static String CATEGORY_DEPTH_INTENT_KEY = StoryDetailActivity.class.getName() + ".categoryDepth";
    /**
     * Key under which needToReloadAds is carried through saved instance state, from
     * onSaveInstanceState to onCreate.
     */
    private final static String RELOAD_ADS_ARGUMENT_KEY = StoryDetailFragment.class.getName() + ".shouldReloadAds";

    private HybridWebView hybridWebView;
    private HybridWebViewClient webViewClient;

    /**
     * Ordered pieces of the page. configureHeaderContent, configureBodyContent and
     * configureRelatedTopics append to it in that order; buildTemplateMap groups it into header,
     * body and footer HTML, and addNativeViewsToHybridWebView picks out its native views.
     */
    private List<HtmlContentWrapper> nativeViewsOrHtml = Lists.newArrayList();

    private MenuItemClickHandler menuItemClickHandler = new MenuItemClickHandler();

    /**
     * Built once by getCachedAds and then reused. It is indexed by ad position in the body,
     * reloaded on resume and cleaned up in onDestroy.
     */
    private List<DFPAd> cachedAds;
    /**
     * True after any pause or a restore that saved it true; onResume then asks every cached ad to
     * reload if necessary.
     */
    private boolean needToReloadAds;

    private StoryContentSource storyContentSource;
    /**
     * Null until the first successful load. Most build methods and createNavigationContext
     * dereference it, so they may only run after onSuccess has set it.
     */
    private StoryContentSource.LoadedStory loadedStory;
    private ContentLoadingView hybridWebViewContentLoadingView;
    private StatusView statusView;
    /**
     * One-shot flag that onSuccess sets so the next updateView shows the loading overlay while the
     * web page renders; updateView clears it.
     */
    private boolean hybridWebViewContentLoading;
    /**
     * Distinguishes a user-requested reload (LOADING status) from a failed load (ERROR status)
     * while no story is loaded.
     */
    private boolean contentReloading;
    private boolean needToLogPageView;
    private boolean optionsMenuVisible;
    /**
     * Defaults to 0 when the argument is absent; it is handed to the featured media gallery
     * preview.
     */
    private int categoryDepth;
    private FrameLayout fullscreenVideoView;
    /**
     * JW player views found inside inline and featured video native views; handlePlayerPlayback
     * scans them on every scroll, pause and resume.
     */
    private final List<JWPlayerView> jwPlayerViewList = Lists.newArrayList();
    private List<YouTubeThumbnailLoader> youTubeThumbnailLoaders = Lists.newArrayList();
    /**
     * Players that handlePlayerPlayback itself paused for being off screen. Only these are resumed
     * when they come back, so a player the user paused stays paused.
     */
    private final Set<JWPlayerView> autopausedPlayerViews = new HashSet<>();
    /**
     * Futures of optional YouTube video IDs that logPageViewIfNeeded waits on to add video
     * properties to the page view event.
     */
    private List<ListenableFuture<Optional<String>>> youtubeVideos = new ArrayList<>();
    private boolean hasInlineVideo; //used to track if there are inline video for the Analytics log page event
    private boolean hasFeaturedVideo; //used to track if there are featured video for the Analytics log page event
    // Set when an ad is due but has to wait until it is no longer inside a paragraph
    private boolean delayedAdInsertion;
    private SharedPreferences sharedPreferences;

    /**
     * Built in configureHybridWebView before the body is configured, because injectAd attaches it
     * to every ad it loads.
     */
    private DFPAd.DFPAdDebugListener dfpAdDebugListener;

    /**
     * Packs the content source and depth into the arguments; the parent navigation context is
     * stored only when present, so createNavigationContext reads null and turns it into absent
     * otherwise.
     */
    public static StoryDetailFragment newFragment(final StoryContentSource storyContentSource, final int categoryDepth, final Optional<NavigationContext> parentNavigationContext) {
        final StoryDetailFragment storyDetailFragment = new StoryDetailFragment();
        Bundle argumentsBundle = new Bundle();
        argumentsBundle.putSerializable(StoryDetailFragment.STORY_CONTENT_SOURCE, storyContentSource);
        argumentsBundle.putSerializable(StoryDetailFragment.CATEGORY_DEPTH_INTENT_KEY, categoryDepth);
        if (parentNavigationContext.isPresent()) {
            argumentsBundle.putSerializable(NavigationContext.INTENT_KEY_PARENT, parentNavigationContext.get());
        }
        storyDetailFragment.setArguments(argumentsBundle);
        return storyDetailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate start " + getClass().getName());

        // A restored fragment takes the reload flag that onSaveInstanceState saved.
        if (savedInstanceState != null && savedInstanceState.containsKey(RELOAD_ADS_ARGUMENT_KEY)) {
            needToReloadAds = savedInstanceState.getBoolean(RELOAD_ADS_ARGUMENT_KEY);
        }
        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate finish " + getClass().getName());
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BarcelonaApplication.getApplication());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_story_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Requires arguments created by newFragment; without STORY_CONTENT_SOURCE the later
        // loadStory call dereferences null.
        this.storyContentSource = (StoryContentSource) getArguments().getSerializable(STORY_CONTENT_SOURCE);

        View view = getView();
        if (view != null) {
            // The background and the loading view use the themed colours, swapped against black by
            // Util.swapColoursForMode depending on the display mode.
            view.setBackgroundColor(Util.swapColoursForMode(ColorRef.APP_BACKGROUND.get().intValue(), Color.BLACK));
        }

        this.categoryDepth = getArguments().containsKey(CATEGORY_DEPTH_INTENT_KEY) ? getArguments().getInt(CATEGORY_DEPTH_INTENT_KEY) : 0;

        // loading view
        hybridWebViewContentLoadingView = getView().findViewById(R.id.story_loading_view);
        hybridWebViewContentLoadingView.setBackgroundColor(Util.swapColoursForMode(getResources().getColor(R.color.windowBackground), Color.BLACK));
        statusView = getView().findViewById(R.id.fragment_story_detail_no_content_view);
        // Retry from the status view: setting contentReloading before updateView makes the status
        // LOADING instead of ERROR while the new load runs.
        statusView.setReloadListener(new StatusView.ReloadListener() {
            @Override
            public void requestReload() {
                contentReloading = true;
                loadStory();
                updateView();
            }
        });

        // Must run before the scroll listener is set and before loadStory, since both rely on
        // hybridWebView being assigned.
        initializeHybridWebView();
        // pause or resume videos as they scroll out of or into view
        hybridWebView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> handlePlayerPlayback());
        loadStory();
    }

    /**
     * Treats a player as visible when any part of it is vertically within the display: top below
     * the screen's bottom and bottom below the screen's top. Example with display height 2000: a
     * 400-high player at y = -300 ends at 100 and counts as visible, while one at y = -500 ends at
     * -100 and is paused if it is playing. It uses the whole display size, not the web view's
     * bounds.
     */
    private void handlePlayerPlayback() {
        jwPlayerViewList.forEach(jwPlayerView -> {
            int location[] = new int[2];
            jwPlayerView.getLocationOnScreen(location);
            int positionY = location[1];
            JWPlayer player = jwPlayerView.getPlayer();
            Point point = Util.getDisplaySize();
            int height = point.y;
            if (positionY + jwPlayerView.getHeight() > 0 && positionY < height) {
                // remove returns true only for a player this method paused earlier, which also
                // drops it from the set so it is resumed once.
                if (player.getState() == PlayerState.PAUSED && autopausedPlayerViews.remove(jwPlayerView)) {
                    player.play();
                }
            } else {
                if (player.getState() == PlayerState.PLAYING) {
                    // Each player paused here is remembered, so only it is resumed once it is
                    // back on screen.
                    autopausedPlayerViews.add(jwPlayerView);
                    player.pause();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_article_detail_menu, menu);
        Util.tintMenuIcons(menu);
        MenuItem shareMenuItem = menu.findItem(R.id.share_MenuItem);
        shareMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Before a story has loaded there is nothing to share; the click is still reported
                // as handled.
                if (loadedStory == null) {
                    return true;
                }

                Content shareableContent = loadedStory.getStory().getContent();

                Activity activity = getActivity();

                if (shareableContent != null && activity != null) {
                    MediaSharingManager.getInstance().shareContent(activity, shareableContent);
                }

                return true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag stops a load that completes while paused from logging a page view; the
        // next onResume sets it again.
        needToLogPageView = false;
        hybridWebView.onPause();
        handlePlayerPlayback();
        // Any pause marks the ads for a reload on the next resume, and onSaveInstanceState carries
        // the mark across a recreate.
        needToReloadAds = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        hybridWebView.onResume();
        // Set on every resume so that each resume logs one page view; before the story has
        // loaded, the load callback logs it.
        needToLogPageView = true;
        // When no story is loaded yet, createNavigationContext throws inside logPageViewIfNeeded.
        // The flag then stays true, so onSuccess logs the view instead.
        logPageViewIfNeeded();
        handlePlayerPlayback();
        if (needToReloadAds) {
            reloadAds();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ads are cleaned up here, not in onDestroyView, so the cache outlives view teardown and
        // is released once with the fragment.
        if (cachedAds != null && !cachedAds.isEmpty()) {
            for (DFPAd ad : cachedAds) {
                ad.cleanup();
            }
        }
        for (YouTubeThumbnailLoader loader : youTubeThumbnailLoaders) {
            loader.release();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public Optional<String> getToolbarTitle() {
        return Optional.absent();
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

    /**
     * Logs at most one page view per time the flag is set. It builds event properties from the
     * story (date, authors, ID, featured media type) and, when the story has inline or featured
     * video, adds the first available YouTube ID. Each path that reaches the analytics call clears
     * the flag afterwards.
     */
    private void logPageViewIfNeeded() {

        if (!needToLogPageView) {
            return;
        }

        NavigationContext navigationContext;

        // createNavigationContext throws when loadedStory is null; returning here keeps
        // needToLogPageView set so the load callback can log later.
        try {
            navigationContext = createNavigationContext();
        } catch (Exception e) {
            return;
        }

        HashMap<String, String> additionalEventProperties = new HashMap<String, String>();

        if (loadedStory.getStory().getContent().getPublishedOn().isPresent()) {
            additionalEventProperties.put("storyDate", loadedStory.getStory().getContent().getPublishedOn().get().toString());
        }

        // Collect the names of all authors
        final List<String> authorNames = new ArrayList<String>();
        for (final Author author : loadedStory.getStory().getContent().getAuthors()) {
            authorNames.add(author.getName());
        }
        // Null author names are dropped; for authors "A", null, "B" the byline is "A,B", and a
        // story with no authors gets an empty string.
        additionalEventProperties.put("writerByline", Joiner.on(",")
                .skipNulls()
                .join(authorNames));

        additionalEventProperties.put("wcmID", loadedStory.getStory().getContent().getId());
        // Featured media is reported only when the story has it; video wins over image when both
        // are present.
        final Optional<FeaturedMedia> featuredMedia = loadedStory.getStory().getContent().getFeaturedMedia();
        if (featuredMedia.isPresent() && featuredMedia.get().getImage().isPresent()) {
            additionalEventProperties.put("featuredMedia", "Image");
        }
        if (featuredMedia.isPresent() && featuredMedia.get().getVideo().isPresent()) {
            additionalEventProperties.put("featuredMedia", "Video");
        }
        if (hasInlineVideo || hasFeaturedVideo) {
            if (hasInlineVideo) {
                additionalEventProperties.put("hasInlineVideo", "true");
            }
            if (hasFeaturedVideo) {
                additionalEventProperties.put("hasFeaturedVideo", "true");
            }
            // successfulAsList combines every future in youtubeVideos; with an empty list the
            // combined future completes at once with an empty list and no video ID is added. get()
            // waits until all of them have completed.
            ListenableFuture<List<Optional<String>>> youtubeVideoIDs = Futures.successfulAsList(youtubeVideos);
            try {
                // The first present ID wins, and the loop stops there, so only one videoID is
                // reported.
                for (Optional<String> videoID : youtubeVideoIDs.get()) {
                    if (videoID.isPresent()) {
                        additionalEventProperties.put("hasVideo", "true");
                        additionalEventProperties.put("videoID", videoID.get());
                        break;
                    }
                }
                AnalyticsManager.getInstance()
                        .logPageView(navigationContext, EventContentType.Story, Optional.of(additionalEventProperties));
                needToLogPageView = false;
            } catch (Exception e) {
                Log.d("Error in Log Page for video info");
                AnalyticsManager.getInstance()
                        .logPageView(navigationContext, EventContentType.Story, Optional.of(additionalEventProperties));
                needToLogPageView = false;
            }
            return;
        }

        AnalyticsManager.getInstance()
                .logPageView(navigationContext, EventContentType.Story, Optional.of(additionalEventProperties));
        needToLogPageView = false;

    }

    private void loadStory() {
        // The callback runs on the application's main thread executor, so it can touch views and
        // fragment state directly.
        Futures.addCallback(storyContentSource.loadStory(false), new FutureCallback<StoryContentSource.LoadedStory>() {
            @Override
            public void onSuccess(final StoryContentSource.LoadedStory loadedStorySuccess) {
                // The load may finish after this fragment is detached; then nothing is set or
                // shown.
                if (!isAdded()) {
                    // We've been removed from the parent Activity / Fragment.
                    return;
                }

                // Order matters: loadedStory must be set before updateView (to hide the status
                // view), configureHybridWebView and logPageViewIfNeeded, all of which read it.
                loadedStory = loadedStorySuccess;
                Log.d("Successfully fetched Story for key: %s", loadedStory.getStoryContentKey());
                contentReloading = false;
                optionsMenuVisible = true;
                hybridWebViewContentLoading = true;
                updateView();
                configureHybridWebView(createNavigationContext());
                logPageViewIfNeeded();
            }


            @Override
            public void onFailure(Throwable t) {
                Log.d("Fetch failed: %s", Throwables.getStackTraceAsString(t));
                // With no earlier story this leaves contentReloading false and loadedStory null,
                // so updateView shows ERROR and its reload button.
                contentReloading = false;
                updateView();
            }
        }, BarcelonaApplication.getApplication().getMainThreadExecutor());

    }

    private void updateView() {

        // Loaded story gives HIDDEN; no story while a reload is in flight gives LOADING; no story
        // otherwise gives ERROR.
        StatusView.Status status = loadedStory != null ? StatusView.Status.HIDDEN : contentReloading ? StatusView.Status.LOADING : StatusView.Status.ERROR;
        statusView.setStatus(status);

        // Shows the overlay only once per load; domDidLoadForHybridWebView hides it when the page
        // has rendered.
        if (hybridWebViewContentLoading) {
            hybridWebViewContentLoadingView.showLoading(true);
            hybridWebViewContentLoading = false;
        }

        // show the options menu if content has been loaded
        if (optionsMenuVisible && getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    private void initializeHybridWebView() {
        View view = getView();

        // With no view the web view stays unset, and later calls on hybridWebView would fail.
        if (view == null) return;

        hybridWebView = view.findViewById(R.id.fragment_story_detail_hybrid_web_view);
        hybridWebView.setDomDidLoadListener(this);
        webViewClient = new HybridWebViewClient();
        webViewClient.setTapListener(this);
        hybridWebView.setWebViewClient(webViewClient);
        fullscreenVideoView = view.findViewById(R.id.fragment_story_fullscreen_video_view);

        // Fullscreen video support is installed only when the layout has the fullscreen container.
        if(fullscreenVideoView != null) {
            hybridWebView.setWebChromeClient(new SupportsFullscreenWebChromeClient(fullscreenVideoView));
        }
    }

    /**
     * Builds the whole page for the loaded story. The debug listener goes first for injectAd, then
     * header, body and related topics fill nativeViewsOrHtml in page order. The template is read
     * and filled from that list and loaded as HTML, and finally the native views are attached. If
     * the template can't be read it returns after the pieces are built but before anything is
     * loaded.
     */
    private void configureHybridWebView(final NavigationContext navigationContext) {

        if (loadedStory == null) {
            Log.d("Received a null story object, unable to initialize the Hybrid Web View");
            throw new RuntimeException();
        }

        dfpAdDebugListener = AdDebugging.buildAdDebugListener(getActivity());

        configureHeaderContent();
        configureBodyContent(navigationContext);
        configureRelatedTopics();

        final String template;
        try {
            template = Util.readRawResource(BarcelonaApplication.getApplication().getApplicationContext(), R.raw.article_detail, "UTF-8");
        } catch (final Throwable e) {
            Log.exception(e, "Error reading R.raw.article_detail");
            return;
        }

        final Mustache.Compiler compiler = Mustache.compiler();
        final Template parsedTemplate = compiler.compile(template);

        // buildTemplateMap supplies the values the template's placeholders take; it can throw if
        // the style resource cannot be read.
        hybridWebView.loadDataWithBaseURL(WEBVIEW_BASE_URL, parsedTemplate.execute(buildTemplateMap()), "text/html", "utf-8", null);

        // Native views are handed over after the HTML is loaded, and the map is built from the
        // same list so the HTML and the native views match.
        addNativeViewsToHybridWebView();
    }

    /**
     * Header pieces are appended in this order, so the page shows featured media, then the byline,
     * then the font size control.
     */
    private void configureHeaderContent() {
        final NativeView featuredMediaNativeView = getNativeViewForFeaturedMedia();

        if (featuredMediaNativeView != null) {
            nativeViewsOrHtml.add(new HtmlContentWrapper(featuredMediaNativeView, HtmlContentWrapper.HtmlContentType.HEADER));
        }

        final NativeView storyByline = NativeViewManager.storyDetailBylineNativeView(loadedStory.getStory(), hybridWebView);
        if (storyByline != null) {
            nativeViewsOrHtml.add(new HtmlContentWrapper(storyByline, HtmlContentWrapper.HtmlContentType.HEADER));
        }

        // inline font size changer
        if(FontSizeChanger.shouldDisplayInlineFontViewer()) {

            NativeView fontSizeNativeView = NativeViewManager.fontSizeChangeView(
                    hybridWebView,
                    true,
                    ColorRef.CTA_CELL_BACKGROUND.get().intValue(),
                    false,
                    false,
                    false
            );

            FontSizeChanger.processInlineFontViews();

            nativeViewsOrHtml.add(new HtmlContentWrapper(fontSizeNativeView, HtmlContentWrapper.HtmlContentType.HEADER));
        }
    }

    /**
     * Walks the injectables in order, appending each as body content and counting paragraphs: HTML
     * ending in "</p>" counts, and so does a native view that carries HTML, while other HTML does
     * not. After each element it may insert an ad and reset the count. Example with frequency 3
     * and a maximum of 5: after the third paragraph the count is 3, so ad 0 goes right after it
     * and counting restarts from 0.
     */
    private void configureBodyContent(final NavigationContext navigationContext) {
        final List<NativeViewOrHtml> storyDetailInjectables = getHybridWebViewInjectables(navigationContext);
        final List<DFPAd> contentAdCache = getCachedAds(storyDetailInjectables);
        int contentAdCount = 0;
        int paragraphCount = 0;

        // loop through all of the elements to insert gallery elements and actual content
        for (final NativeViewOrHtml nativeViewOrHtml : storyDetailInjectables) {


            if (nativeViewOrHtml.getHtmlString() != null) {
                nativeViewsOrHtml.add(new HtmlContentWrapper(nativeViewOrHtml.getHtmlString(), HtmlContentWrapper.HtmlContentType.CONTENT));
                if (nativeViewOrHtml.getHtmlString().endsWith("</p>")) {
                    paragraphCount++;
                }

            } else if (nativeViewOrHtml.getNativeView() != null && nativeViewOrHtml.getNativeView().getHtml() != null) {
                nativeViewsOrHtml.add(new HtmlContentWrapper(nativeViewOrHtml.getNativeView(), HtmlContentWrapper.HtmlContentType.CONTENT));
                paragraphCount++;
            }

            // With an insertion delayed, 0 is passed so the frequency test can't fire again; the
            // delayed branch in shouldInjectAd decides instead. With no cached app config no ads
            // are placed in the loop.
            if (AppConfig.readCachedAppConfig() != null && shouldInjectAd(delayedAdInsertion ? 0 : paragraphCount, contentAdCount, nativeViewOrHtml)) {
                // inject ads
                injectAd(contentAdCache, contentAdCount);
                contentAdCount++;
                paragraphCount = 0;
            }

        }

        // A story too short to reach the frequency still gets one ad, at the end of the body,
        // using the first cached ad. Without a cached app config there are no ads.
        if (contentAdCount == 0 && contentAdCache != null) {
            injectAd(contentAdCache, contentAdCount);
        }

    }

    /**
     * Takes the ad for this position from the cache, starts loading it and appends its small ad
     * container at the current point in the body. contentAdIndex must be below the cache size.
     */
    private void injectAd(final List<DFPAd> contentAdCache, final int contentAdIndex) {
        final DFPAd ad = contentAdCache.get(contentAdIndex);
        ad.setDfpAdDebugListener(dfpAdDebugListener);
        ad.loadAd();
        final NativeView adContainer = NativeViewManager.smallAd(ad);
        nativeViewsOrHtml.add(new HtmlContentWrapper(adContainer, HtmlContentWrapper.HtmlContentType.CONTENT));
    }

    /**
     * Returns null when there is no cached app config, or the existing cache when it holds ads.
     * Otherwise it creates numAds ads with indices 0, 1, 2, and so on, and it always creates index
     * 0 even when numAds is 0. Example: numAds 0 gives [0]; numAds 2 skips the second block and
     * the loop adds 1, giving [0, 1]; numAds 4 gives [0, 1, 2, 3].
     */
    private List<DFPAd> getCachedAds(List<NativeViewOrHtml> storyDetailInjectables) {
        if (AppConfig.readCachedAppConfig() == null) {
            return null;
        }
        if (cachedAds != null && !cachedAds.isEmpty()) {
            return cachedAds;
        }
        // create the ad cache up front so the lifecycle of the injected ads can be controlled
        cachedAds = new ArrayList<>();
        int numAds = getAdCountForContentElements(storyDetailInjectables);
        final DFPAd contentAd = DFPAdGenerator.getContentAd(loadedStory.getStory().getContent(), 0, numAds, false);
        cachedAds.add(contentAd);

        if (numAds >= 3) {
            final DFPAd secondContentAd = DFPAdGenerator.getContentAd(loadedStory.getStory().getContent(), 1, numAds, false);
            cachedAds.add(secondContentAd);
        }
        // Each further ad takes the next free index, so indices stay contiguous 0, 1, 2, ...
        for (int i = cachedAds.size(); i < numAds; i++) {
            final DFPAd ad = DFPAdGenerator.getContentAd(loadedStory.getStory().getContent(), i, numAds, false);
            cachedAds.add(ad);
        }
        return cachedAds;
    }

    /**
     * Checks in order: the story's maximum ad count, then a pending delayed ad that can now go in,
     * then whether paragraphCount is a positive multiple of the story frequency. Callers must have
     * checked that the app config is cached, and the frequency must not be 0, or the modulo
     * throws. Example with frequency 4: counts 4 and 8 qualify, 0 and 6 do not.
     */
    private boolean shouldInjectAd(int paragraphCount, int contentAdCount, NativeViewOrHtml nativeViewOrHtml) {
        AppConfig appConfig = AppConfig.readCachedAppConfig();

        if (contentAdCount >= appConfig.getAdConfig().getStoryFrequencyMax()) {
            return false;
        }

        // Not an ad in a middle of a paragraph
        if (delayedAdInsertion && !adPlacementIsBetweenParagraphElements(nativeViewOrHtml)) {
            delayedAdInsertion = false;
            return true;
        }

        if (paragraphCount > 0 && paragraphCount % appConfig.getAdConfig().getStoryFrequency() == 0) {
            //cannot place ads in the middle of a paragraph, it must be at the start of a new paragraph
            if (adPlacementIsBetweenParagraphElements(nativeViewOrHtml)) {
                delayedAdInsertion = true;
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Only an HTML fragment that does not end in "</p>" counts as mid-paragraph, for example
     * "<h2>Title</h2>"; "<p>x</p>" and native views, whose HTML string is null, do not.
     */
    private boolean adPlacementIsBetweenParagraphElements(NativeViewOrHtml nativeViewOrHtml) {
        return nativeViewOrHtml.getHtmlString() != null && !nativeViewOrHtml.getHtmlString().endsWith("</p>");
    }

    private void reloadAds() {
        if (cachedAds != null && !cachedAds.isEmpty()) {

            for (final DFPAd ad : cachedAds) {
                // Each ad decides for itself whether a reload is needed.
                ad.reloadIfNecessary();
            }
        }
    }

    private void configureRelatedTopics() {
        // Related topics are added to the footer only when the story has tags and at least one
        // category.
        if (loadedStory.getStory().getContent().getTags().isPresent() && !(loadedStory.getStory().getContent().getCategories().size() == 0)) {
            final NativeView relatedTopics = NativeViewManager.relatedTopics(loadedStory.getStory(), hybridWebView, createNavigationContext());
            nativeViewsOrHtml.add(new HtmlContentWrapper(relatedTopics, HtmlContentWrapper.HtmlContentType.FOOTER));
        }
    }

    /**
     * Reads the story body styles and joins the pieces into header, body and footer HTML, keeping
     * the list order within each section. It returns the values for the template's placeholders. A
     * failed style read throws, which ends configureHybridWebView and propagates out of the load
     * callback.
     */
    private Map<String, String> buildTemplateMap() {
        final String storyDetailStyles;

        try {
            storyDetailStyles = Util.readRawResource(BarcelonaApplication.getApplication().getApplicationContext(), R.raw.story_body, "UTF-8");
        } catch (final Throwable error) {
            Log.exception(error, "Error reading R.raw.article_detail");
            throw new RuntimeException(error);
        }

        final StringBuilder headerContent = new StringBuilder();
        final StringBuilder bodyContent = new StringBuilder();
        final StringBuilder footerContent = new StringBuilder();

        for (final HtmlContentWrapper content : nativeViewsOrHtml) {
            switch (content.getContentType()) {
                case HEADER:
                    headerContent.append(content.getHtml());
                    break;
                case CONTENT:
                    bodyContent.append(content.getHtml());
                    break;
                case FOOTER:
                    footerContent.append(content.getHtml());
                    break;
            }
        }

        final String header = headerContent.toString();
        // Only the body goes through Jsoup: parsing the concatenated fragments and taking
        // body().html() returns them as re-serialized, well-formed inner HTML of a body element.
        // Header and footer are inserted as they are.
        final org.jsoup.nodes.Document parsedBodyString = Jsoup.parse(bodyContent.toString());
        final String body = parsedBodyString.body().html();
        final String footer = footerContent.toString();

        final String paperType = StringRef.PAPER_TYPE.get();
        final String propertyShortName = StringRef.PROPERTY_SHORT_NAME.get();

        final Map<String, String> templateMap = new HashMap<>();

        templateMap.put("paperType", paperType);
        templateMap.put("propertyShortName", propertyShortName);
        templateMap.put("css", storyDetailStyles);
        templateMap.put("header", header);
        templateMap.put("content", body);
        templateMap.put("footer", footer);
        templateMap.put("deviceClass", "phone");

        // use the stored font size css class, or an empty string if none is stored
        templateMap.put("textFontSize", FontSizeChanger.isFontSizeStored() ?
                FontSizeChanger.getStoredFontSize().get().getCssClass() :
                "");

        return templateMap;
    }

    private NativeView getNativeViewForFeaturedMedia() {
        // Opening the featured media looks up the clicked element's position among all media of
        // the story's content and opens the scrolling viewer there. If it isn't found (index -1),
        // the error is logged and the viewer opens without a start position.
        final NativeViewManager.GalleryPreviewNativeViewWithMediaClickDispatcher nativeWithDispatcher = NativeViewManager.cellGalleryPreviewNativeView(loadedStory.getStory(), categoryDepth, hybridWebView);

        nativeWithDispatcher.mediaClickDispatcher.setMediaClickListener(new Object() {
            // The listener is a plain object whose @Subscribe method receives the click event from
            // the dispatcher.
            @Subscribe
            public void mediaClicked(final GalleryPreviewView.MediaContentElementClickedEvent event) {
                final MediaContentElement mediaContentElement = event.getMediaContentElement();
                final ContentMediaSource contentMediaSource = new ContentMediaSource(loadedStory.getStoryContentKey(), loadedStory.getDatabaseCollection());
                int indexOfClickedMediaContentElement = loadedStory.getStory().getContent().getAllMedia().indexOf(mediaContentElement);
                FirebaseCrashlytics.getInstance().log("Crashlytics.log media click index " + indexOfClickedMediaContentElement);

                Activity currentActivity = getActivity();
                if (currentActivity != null) {
                    Intent intent;
                    if (indexOfClickedMediaContentElement == -1) {
                        Log.e("Received a click event for missing MediaContentElement %s in Content %s", mediaContentElement, loadedStory.getStory());
                        intent = ScrollingMediaActivity.createIntent(currentActivity, contentMediaSource, Optional.of(createNavigationContext()));
                    } else {
                        intent = ScrollingMediaActivity.createIntent(currentActivity, contentMediaSource, indexOfClickedMediaContentElement, Optional.of(createNavigationContext()));
                    }
                    StoryDetailFragment.this.startActivity(intent);
                }
            }
        });

        return nativeWithDispatcher.nativeView;
    }

    private NativeViewOrHtml getNativeViewForGalleryContentElement(final GalleryContentElement galleryContentElement, final int contentPosition) {
        // For an inline gallery the start index is taken within that gallery's own media, and the
        // source is keyed by the element's position in the content so the viewer shows just that
        // gallery.
        final NativeViewManager.GalleryPreviewNativeViewWithMediaClickDispatcher nativeWithDispatcher = NativeViewManager.mediaContentListProviderNativeView(galleryContentElement, hybridWebView, loadedStory.getStory());

        nativeWithDispatcher.mediaClickDispatcher.setMediaClickListener(new Object() {
            @Subscribe
            public void mediaClicked(final GalleryPreviewView.MediaContentElementClickedEvent event) {
                final MediaContentElement mediaContentElement = event.getMediaContentElement();
                final InlineGallerySource mediaSource = new InlineGallerySource(loadedStory.getStoryContentKey(), loadedStory.getDatabaseCollection(), contentPosition);
                int indexOfClickedMediaContentElement = galleryContentElement.getAllMedia().indexOf(mediaContentElement);
                FirebaseCrashlytics.getInstance().log("Crashlytics.log media click index " + indexOfClickedMediaContentElement);

                Activity currentActivity = getActivity();
                if (currentActivity != null) {
                    Intent intent;
                    if (indexOfClickedMediaContentElement == -1) {
                        Log.e("Received a click event for missing MediaContentElement %s in Content %s", mediaContentElement, loadedStory.getStory());
                        intent = ScrollingMediaActivity.createIntent(currentActivity, mediaSource, Optional.of(createNavigationContext()));
                    } else {
                        intent = ScrollingMediaActivity.createIntent(currentActivity, mediaSource, indexOfClickedMediaContentElement, Optional.of(createNavigationContext()));
                    }
                    StoryDetailFragment.this.startActivity(intent);
                }
            }
        });
        return new NativeViewOrHtml(nativeWithDispatcher.nativeView);
    }

    private NativeViewOrHtml getNativeViewForImageContentElement(final ImageContentElement imageContentElement, final int contentPosition) {
        final NativeViewManager.GalleryPreviewNativeViewWithMediaClickDispatcher nativeWithDispatcher = NativeViewManager.mediaContentListProviderNativeView(imageContentElement, hybridWebView, loadedStory.getStory());

        nativeWithDispatcher.mediaClickDispatcher.setMediaClickListener(new Object() {
            @Subscribe
            public void mediaClicked(final GalleryPreviewView.MediaContentElementClickedEvent event) {
                // An inline image opens in the paging viewer at index 0, with a source keyed by
                // the element's position in the content, and without a navigation context.
                final InlineImageSource imageSource = new InlineImageSource(loadedStory.getStoryContentKey(),
                        loadedStory.getDatabaseCollection(),
                        contentPosition);
                FirebaseCrashlytics.getInstance().log("Crashlytics.log media click mediaCollectionSource " + imageSource.toString());

                Activity currentActivity = getActivity();
                if (currentActivity != null) {
                        Intent intent = PagingMediaActivity.Companion.createIntent(currentActivity, 0, imageSource, Optional.<NavigationContext>absent());
                        StoryDetailFragment.this.startActivity(intent);
                }
            }
        });
        return new NativeViewOrHtml(nativeWithDispatcher.nativeView);
    }

    /**
     * Builds the ordered injectables for the body. SunshineGirl and Pointer content get an excerpt
     * first. Galleries and images get clickable previews, videos get video views whose JW players
     * are recorded, and other elements make their own injectable. The featured video, if any,
     * follows the first element. It also sets the two video flags read by logPageViewIfNeeded.
     */
    private List<NativeViewOrHtml> getHybridWebViewInjectables(final NavigationContext navigationContext) {
        final List<NativeViewOrHtml> storyDetailList = new ArrayList<>();

        // insert top story area for SunshineGirl and Pointer content
        if (loadedStory.getStory().getContent() instanceof SunshineGirl) {
            storyDetailList.add(Content.makeExcerptHybridWebViewInjectable(loadedStory.getStory().getContent()));
        }

        if (loadedStory.getStory().getContent() instanceof Pointer) {
            storyDetailList.add(Content.makeExcerptHybridWebViewInjectable(loadedStory.getStory().getContent()));
        }

        // get injectables for all elements, from the content itself
        int contentElementPosition = 0;
        // The position counter starts at 0, so the gallery and image viewers get zero-based
        // positions within the content elements.
        for (final ContentElement contentElement : loadedStory.getStory().getContent().getContentElements()) {

            final NativeViewOrHtml streamInjectable;
            try {
                // special handling for gallery content elements
                if (contentElement instanceof GalleryContentElement) {
                    streamInjectable = getNativeViewForGalleryContentElement((GalleryContentElement) contentElement, contentElementPosition);

                } else if (contentElement instanceof ImageContentElement) {
                    streamInjectable = getNativeViewForImageContentElement((ImageContentElement) contentElement, contentElementPosition);

                } else if (contentElement instanceof VideoContentElement) {

                    hasInlineVideo = true; //used for analytics logging

                    streamInjectable = NativeViewManager.videoElementNativeViewOrHtml((VideoContentElement) contentElement, hybridWebView);

                    if(streamInjectable.getNativeView() != null) {

                        JWPlayerView jwPlayerView = streamInjectable.getNativeView().getView().findViewById(R.id.jw_player);

                        if(jwPlayerView != null)
                            jwPlayerViewList.add(jwPlayerView);
                    }

                } else {
                    // create the native views (or injectables) for other elements
                    streamInjectable = contentElement.makeInjectable(hybridWebView);
                }
            } finally {
                // Incremented after the element is built, so a value of 1 below means the first
                // element has just been added.
                contentElementPosition++;
            }
            // add this element to the list of injectables
            storyDetailList.add(streamInjectable);

            // the featured video goes after the first content element
            if (contentElementPosition == 1) {
                final Optional<FeaturedMedia> featuredMediaOptional = loadedStory.getStory().getContent().getFeaturedMedia();
                if (featuredMediaOptional.isPresent() && featuredMediaOptional.get().getVideo().isPresent()) {
                    hasFeaturedVideo = true;
                    final NativeViewOrHtml videoWithPlaceholder =  NativeViewManager.videoElementNativeViewOrHtml(featuredMediaOptional.get().getVideo().get(), hybridWebView);

                    if(videoWithPlaceholder.getNativeView() != null) {

                        JWPlayerView jwPlayerView = videoWithPlaceholder.getNativeView().getView().findViewById(R.id.jw_player);

                        if(jwPlayerView != null)
                            jwPlayerViewList.add(jwPlayerView);
                    }

                    storyDetailList.add(videoWithPlaceholder);
                }

            }
        }
        return storyDetailList;
    }

    // add all available standard native views to the hybridWebView
    private void addNativeViewsToHybridWebView() {
        final List<NativeView> nativeViews = Lists.newArrayList();

        for (final HtmlContentWrapper streamInjectable : nativeViewsOrHtml) {
            if (streamInjectable.getNativeView() != null) {
                nativeViews.add(streamInjectable.getNativeView());
            }
        }

        hybridWebView.addNativeViews(nativeViews);
    }

    @Override
    public void domDidLoadForHybridWebView(final HybridWebView hybridWebView) {
        // The Handler is created on the calling thread's looper, and the overlay fades out 250 ms
        // after the DOM has loaded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hybridWebViewContentLoadingView.showLoadingAnimated(false);
            }
        }, 250);

        updateView();
    }
    /*
     * Pass the MenuItem click event to the `StoryDetailFragment`'s `MenuItemClickHandler` to handle
     */
    public void menuItemClicked(MenuItem menuItem) {
        menuItemClickHandler.menuItemClicked(menuItem);
    }

    @Override
    public void urlWasTapped(String urlString) {
        Uri contentTappedUri = Uri.parse(urlString);
        if (contentTappedUri == null) {
            return;
        }

        FirebaseCrashlytics.getInstance().log("Crashlytics.log media click urlWasTapped " + urlString);
        if (contentTappedUri.toString().startsWith("intent") && contentTappedUri.toString().toLowerCase().contains("soundcloud")) {
            launchSoundcloud(contentTappedUri);
        } else if (contentTappedUri.toString().startsWith("mailto")) {
            launchEmail(contentTappedUri);
        } else {
            HttpUrl url = HttpUrl.parse(urlString);
            if (url == null) {
                Log.exception(new IllegalArgumentException(), "Unable to parse url %s within story id: %s", urlString, loadedStory.getStory().getContent().getId());
                return;
            }
            // open the url in an activity which can present a URLPresentationSource
            final Activity attachedActivity = getActivity();
            // The tap may arrive after the fragment is detached; then no page is opened.
            if (attachedActivity != null) {
                final Intent presentInAppWebPageIntent = DynamicPresentationActivity.newIntent(attachedActivity, new URLPresentationSource(url.toString(), Optional.of(createNavigationContext())));
                attachedActivity.startActivity(presentInAppWebPageIntent);
            }
        }
    }

    private void launchSoundcloud(Uri contentTappedUri) {
        try {
            String tracks = "tracks:";
            String trackAndId = contentTappedUri.toString().substring(contentTappedUri.toString().indexOf(tracks));
            String trackId = trackAndId.substring(trackAndId.indexOf(":") + 1, trackAndId.indexOf("#"));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("soundcloud://sounds:" + trackId));
            startActivity(intent);
        } catch (Exception e) {
            Log.e("Couldn't launch package");
            Activity activity = getActivity();
            if(activity != null) {
                Toast.makeText(activity, "App may not be installed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Everything after the first colon becomes the single recipient; for "mailto:x" the address is
     * "x", and any query text would stay attached to it. The chooser is shown with an empty title.
     */
    private void launchEmail(Uri contentTappedUri) {
        String uri = contentTappedUri.toString();
        String emailAddress = uri.substring(uri.indexOf(":") + 1);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ emailAddress });

        startActivity(Intent.createChooser(emailIntent, ""));
    }

    @Override
    public String getBarcelonaFragmentTag() {
        return TAG;
    }

    /**
     * Counts paragraphs by the same rule as configureBodyContent and adds one ad for each full
     * multiple of the story frequency, without applying the story maximum. Example with frequency
     * 3 and 7 paragraphs: ads at 3 and 6 give 2. It requires a cached app config, since the config
     * is dereferenced without a check.
     */
    public int getAdCountForContentElements(List<NativeViewOrHtml> storyDetailInjectables) {
        int numAds = 0;
        int paragraphCount = 0;
        int adFrequency = AppConfig.readCachedAppConfig().getAdConfig().getStoryFrequency();
        for (final NativeViewOrHtml nativeViewOrHtml : storyDetailInjectables) {
            if (nativeViewOrHtml.getHtmlString() != null && nativeViewOrHtml.getHtmlString().endsWith("</p>")) {
                paragraphCount++;
                if (paragraphCount % adFrequency == 0) {
                    numAds++;
                }
            } else if (nativeViewOrHtml.getNativeView() != null && nativeViewOrHtml.getNativeView().getHtml() != null) {
                paragraphCount++;
                // one ad every adFrequency paragraphs
                if (paragraphCount % adFrequency == 0) {
                    numAds++;
                }
            }

        }
        return numAds;
    }

    private NavigationContext createNavigationContext() {
        // The parent context comes from the arguments if present, and a missing origin URL path
        // becomes an empty string. It dereferences loadedStory, so it throws before a story has
        // loaded, which logPageViewIfNeeded relies on.
        return new StoryNavigationContext(Optional.fromNullable((NavigationContext) getArguments().getSerializable(AbstractNavigationContext.INTENT_KEY_PARENT)),
                loadedStory.getStory().getContent().getId(),
                loadedStory.getStory().getContent().getHeadline(),
                loadedStory.getStory().getContent().getOriginUrlPath().or(""));
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // onCreate reads this value back when the fragment is recreated.
        savedInstanceState.putBoolean(RELOAD_ADS_ARGUMENT_KEY, needToReloadAds);
    }
}
