package com.solvalor.barcelona.fragments.f2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.mindsea.library.hybridwebview.HybridWebView;
import com.mindsea.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.HybridWebViewClient;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.StatusView;
import com.solvalor.barcelona.SupportsFullscreenWebChromeClient;
import com.solvalor.barcelona.activities.DynamicPresentationActivity;
import com.solvalor.barcelona.activities.RemoteStory;
import com.solvalor.barcelona.activities.StoryContentSource;
import com.solvalor.barcelona.activities.StoryDetailActivity;
import com.solvalor.barcelona.activities.dynamic.PresentationSourcePresenter;
import com.solvalor.barcelona.activities.dynamic.URLPresentationSource;
import com.solvalor.barcelona.analytics.DelegatingNavigationContext;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.fragments.BarcelonaFragment;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;
import com.solvalor.barcelona.propertyManager.StringRef;
import com.solvalor.barcelona.requests.MarkitLoginTokenManager;
import com.solvalor.barcelona.user.UserManager;
import com.solvalor.barcelona.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import okhttp3.HttpUrl;

/**
 * Displays F2 content in an embedded Web browser.
 */
public class F2WebFragment extends BarcelonaFragment
        implements
        HybridWebViewClient.UrlTapListener,
        HybridWebViewClient.KeyInputCompleteListener,
        F2WebJavascriptInterface.F2LoadingDelegate,
        F2WebViewContainer.F2WebViewContainerDelegate {

    public static final String F2_APP_COLLECTION_SOURCE = F2WebFragment.class.getName() + ".F2_APP_COLLECTION_SOURCE";

    /**
     * List of F2 web container view configurations.
     *
     * @see F2WebViewContainer
     */
    private List<F2WebFragmentConfiguration> f2WebFragmentConfigurations;

    /**
     * Source the collection manager is created from.
     */
    private F2AppCollectionSource collectionSource;

    /**
     * Handles loading the F2 app data.
     */
    private F2AppCollectionManager collectionManager;

    private int f2AppCount;
    private boolean f2appsFinishedRendering;
    private boolean urlLoading;
    private boolean errorOccurred;
    private boolean isReloading;

    /**
     * Used to determine if we need to reload F2 when the user's login state changes.
     */
    private boolean wasUserLoggedIn;

    /**
     * Container for F2WebViews.
     *
     * @see F2WebViewContainer
     */
    private List<F2WebViewContainer> f2WebViewContainers;

    /**
     * True while the tab bar is hidden.
     */
    private boolean tabBarContainerCollapsed;

    /**
     * Left tab bar button has been selected.
     */
    private boolean leftTabBarIsSelected;

    /**
     * Right tab bar button has been selected.
     */
    private boolean rightTabBarIsSelected;

    /**
     * Tab bar buttons.
     */
    private LinearLayout tabBarContainer;
    private Button leftTabBarButton;
    private Button rightTabBarButton;

    private boolean tabWasSelected;

    /**
     * The F2 content and network status display.
     */
    private StatusView statusView;

    /**
     * Encapsulates the results of loading the F2 pages.
     */
    private Optional<F2AppCollection> collection;
    private Optional<String> markitTokenIfAvailable = Optional.absent();

    // The FrameLayout used for HTML5 video playback.
    private FrameLayout fullscreenVideoView;

    public static F2WebFragment newFragment(
            final F2AppCollectionSource collectionSource,
            final Optional<NavigationContext> parentNavigationContextOptional
    ) {
        F2WebFragment fragment = new F2WebFragment();

        Bundle args = new Bundle();
        args.putSerializable(F2_APP_COLLECTION_SOURCE, collectionSource);
        if (parentNavigationContextOptional.isPresent()) {
            args.putSerializable(NavigationContext.INTENT_KEY_PARENT, parentNavigationContextOptional.get());
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Standard fragment lifecycle method override.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The source comes back through the Bundle, so it must be the Serializable value stored by
        // newFragment().
        collectionSource = (F2AppCollectionSource) arguments.getSerializable(F2_APP_COLLECTION_SOURCE);
        collectionManager = collectionSource.newManager();
        collection = Optional.absent();
        // The options menu is enabled only when the manager provides one. Menu creation and item
        // selection are both handed to it.
        setHasOptionsMenu(collectionManager.hasMenu());
    }

    /**
     * Standard fragment lifecycle method override.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_f2web, container, false);

        // Initialize variables
        tabBarContainerCollapsed = true;

        // Grab the status view.
        statusView = fragmentView.findViewById(R.id.fragment_f2web_status_view);
        statusView.setReloadListener(new StatusView.ReloadListener() {
            @Override
            public void requestReload() {
                reload();
            }
        });

        //Setup tabbar
        tabBarContainer = fragmentView.findViewById(R.id.fragment_f2web_tab_bar_container);
        leftTabBarButton = fragmentView.findViewById(R.id.fragment_f2web_tab_bar_left_tab);
        rightTabBarButton = fragmentView.findViewById(R.id.fragment_f2web_tab_bar_right_tab);
        configureTabBar(fragmentView);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The login state is recorded before the first reload, so a later READY event only reloads
        // on a real change.
        final UserManager userManager = UserManager.Companion.getSharedInstance();
        if (userManager != null) {
            // Listen for login state changes.
            userManager.addEventListener(userManagerEventListener);
            if (userManager.canGetUserInfo()) {
                // The user's current login state.
                wasUserLoggedIn = userManager.isSignedIn();
            }
        }

        // Start the load process
        setCollectionManagerNavContextAndPresenter();
        reload();
    }

    @Override
    public void onResume() {
        super.onResume();

        urlLoading = false;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        collectionManager.onCreateOptionsMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return collectionManager.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // References are released on destroy. Delayed callbacks that run after this check
        // isAdded() before using them.
        collectionSource = null;
        collection = null;
        collectionManager = null;

        UserManager userManager = UserManager.Companion.getSharedInstance();
        if (userManager != null) {
            userManager.removeEventListener(userManagerEventListener);
        }

        // Containers exist only after a successful load, so the list may still be null here.
        if (f2WebViewContainers != null) {
            for (F2WebViewContainer f2WebViewContainer: f2WebViewContainers) {
                f2WebViewContainer.cleanUp();
            }
        }

        statusView = null;
    }

    @Override
    public Optional<String> getToolbarTitle() {
        return collectionManager.getToolbarTitle();
    }

    @Override
    public Optional<Typeface> getTypefaceForTitle() {
        return Optional.of(FontRef.F2_NAVBAR_TITLE.get());
    }

    @Override
    public Optional<Float> getFontSizeForTitle() {
        return Optional.of(FontSizeRef.F2_NAVBAR_TITLE.get());
    }

    /**
     * Get this {@link BarcelonaFragment}'s tag.
     *
     * @return The class name of this fragment.
     */
    @Override
    public String getBarcelonaFragmentTag() {
        return F2WebFragment.class.getName();
    }

    private ListenableFuture<Optional<String>> fetchMarkitToken() {
        final UserManager userManager = UserManager.Companion.getSharedInstance();
        final SettableFuture<Void> userManagerReadyFuture = SettableFuture.create();
        try {
            // There is an implicit assumption that if the UserManager is ready then the user is signed in,
            // and vice versa.
            if (userManager == null || (userManager.canGetUserInfo() && !userManager.isSignedIn())) {
                // No user info is available. Assume there is no signed in user and proceed to loading content.
                userManagerReadyFuture.set(null);
            } else {
                // Wait until the UserManager is ready, or fail.
                UserManager.Status status = userManager.getStatus();
                // A fatal prepare failure throws here. The catch below turns it into a failed
                // future, so reload() ends in onFailure instead of waiting forever.
                Preconditions.checkState(!status.equals(UserManager.Status.PREPARE_FAILED_FATAL));
                if (status.equals(UserManager.Status.READY)) {
                    // The user is known to be signed in. Proceed to fetching the Markit token.
                    userManagerReadyFuture.set(null);
                } else {
                    // UserManager is in an unsettled state.
                    // If the preparation failed and is recoverable, retry immediately.
                    if (status.equals(UserManager.Status.PREPARE_FAILED_RECOVERABLE)) {
                        Log.d("UserManager prepare failed: Start a retry");
                        userManager.retry();
                    }
                    // Wait for the UserManager to prepare or fail.
                    final UserManager.EventListener[] eventListenerContainer = new UserManager.EventListener[1];
                    eventListenerContainer[0] = new UserManager.EventListener() {
                        @Override
                        public void statusChanged(final UserManager.Status status) {
                            switch (status) {
                                // Both failure states end the wait, so the future settles exactly
                                // once per listener. Other statuses leave the listener registered
                                // and keep waiting.
                                case PREPARE_FAILED_FATAL:
                                case PREPARE_FAILED_RECOVERABLE:
                                    // Clean up.
                                    Log.d("UserManager failed prepare; propagate error and stop");
                                    userManager.removeEventListener(eventListenerContainer[0]);
                                    // In either case, propagate the error.
                                    userManagerReadyFuture.setException(new RuntimeException("UserManager failed"));
                                    break;
                                case READY:
                                    // Clean up.
                                    Log.d("UserManager became ready");
                                    userManager.removeEventListener(eventListenerContainer[0]);
                                    // Proceed to fetching the Markit token.
                                    userManagerReadyFuture.set(null);
                                    break;
                            }
                        }
                    };
                    Log.d("Wait for UserManager to become ready");
                    userManager.addEventListener(eventListenerContainer[0]);
                }
            }
        } catch (Throwable t) {
            // Catch all Throwables to ensure the SettableFuture is set.
            // Allow the future transformer to handle errors.
            userManagerReadyFuture.setException(t);
        }

        // After the user manager is ready proceed with fetching a Markit token.
        return Futures.transformAsync(userManagerReadyFuture, new AsyncFunction<Void, Optional<String>>() {
            @Override
            public ListenableFuture<Optional<String>> apply(final Void input) {
                // If the user is signed in, fetch the Markit token.
                if (userManager != null && userManager.isSignedIn()) {
                    Log.d("User is logged in: Refresh access token and fetch Markit token");
                    try {
                        // A null token from the token manager becomes an absent Optional, so
                        // callers only ever test isPresent().
                        return Futures.transform(MarkitLoginTokenManager.getDefaultManager().getMarkitTokenForCurrentUser(), Util.fromNullableFunction());
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        return Futures.immediateFailedFuture(e);
                    }
                } else {
                    Log.d("User isn't logged in: No Markit token");
                    // If the user isn't logged in, set token to absent.
                    return Futures.immediateFuture(Optional.<String>absent());
                }
            }
        }, BarcelonaApplication.getApplication().getMainThreadExecutor());
    }

    /**
     * Reload all of the Web view containers.
     */
    private void reload() {
        // Designate that we are reloading.
        isReloading = true;
        // Update the view to show a status indicator.
        updateView();

        // Fetch the Markit token, if available, and then start the load process.
        ListenableFuture<F2AppCollection> collectionFuture = Futures.transformAsync(fetchMarkitToken(), new AsyncFunction<Optional<String>, F2AppCollection>() {
            @Override
            public ListenableFuture<F2AppCollection> apply(final Optional<String> markitToken) throws Exception {
                // Keep a copy of the token if one was obtained.
                markitTokenIfAvailable = markitToken;

                // Start the collection loading process.
                return collectionManager.load();
            }
        }, BarcelonaApplication.getApplication().getMainThreadExecutor());

        // Run when the collection has loaded.
        Futures.addCallback(collectionFuture, new FutureCallback<F2AppCollection>() {

            @Override
            public void onSuccess(F2AppCollection result) {
                // isReloading is cleared before updateView(), so the status view moves on from
                // LOADING on both success and failure.
                isReloading = false;
                collection = Optional.of(result);
                f2WebFragmentConfigurations = result.getF2WebFragmentConfigurations();
                processF2WebFragmentConfigurations();
                updateView();
            }

            @Override
            public void onFailure(Throwable t) {
                isReloading = false;
                Log.exception(t, "Couldn't load F2 apps from %s", collectionSource);
                updateView();
            }

        }, BarcelonaApplication.getApplication().getMainThreadExecutor());
    }

    /**
     * Configure the F2WebViewContainer for each F2 page.
     */
    private void processF2WebFragmentConfigurations() {

        if (f2WebFragmentConfigurations == null) {
            return;
        }

        // Only one or two pages are supported, one per tab. With zero or three or more, no
        // containers are built and the status view reflects the existing collection state.
        if (f2WebFragmentConfigurations.size() < 1 || f2WebFragmentConfigurations.size() > 2) {
            Log.exception(new IllegalArgumentException(), "F2WebFragment expects at least one and max of two F2WebFragmentConfigurations, it found %s", f2WebFragmentConfigurations.size());
            updateView();
            return;
        }

        Activity activity = getActivity();
        // The load finishes asynchronously, so the fragment may have been detached by now.
        // Building views then would have no activity to attach them to.
        if (!isAdded() || activity == null) {
            return;
        }

        // A new list replaces any containers from an earlier reload, which are cleaned up and
        // leave the layout. The index i of each configuration matches its container's index,
        // which applyF2ConfigurationsToF2Containers() relies on.
        if (f2WebViewContainers != null) {
            for (F2WebViewContainer oldF2WebViewContainer : f2WebViewContainers) {
                oldF2WebViewContainer.cleanUp();
            }
        }
        f2WebViewContainers = new ArrayList<>();
        F2WebViewContainer f2WebViewContainer;
        final HybridWebViewClient hybridWebViewClient = new HybridWebViewClient();
        hybridWebViewClient.setTapListener(this);
        hybridWebViewClient.setKeyInputCompleteListener(this);
        // Each F2WebViewContainer will share the same render tally, delegate and client. The
        // fragment's own app count and rendering flag start again with the new tally.
        F2AppRenderTally f2AppRenderTally = new F2AppRenderTally();
        f2AppCount = 0;
        f2appsFinishedRendering = false;

        fullscreenVideoView = getView().findViewById(R.id.fragment_f2web_fullscreen_video_view);

        // Iterate through the F2WebFragmentConfigurations and create an F2WebViewContainer for each.
        for (int i = 0; i < f2WebFragmentConfigurations.size(); i++) {
            // The index decides the container's position, for example 0 for the left tab and 1 for
            // the right tab. The token is passed as null when none was obtained.
            f2WebViewContainer =  new F2WebViewContainer(
                activity,
                f2WebFragmentConfigurations.get(i),
                new F2WebJavascriptInterface(f2AppRenderTally, this),
                this,
                hybridWebViewClient,
                new SupportsFullscreenWebChromeClient(fullscreenVideoView),
                F2WebViewContainer.Companion.getPositionForIndex(i),
                (markitTokenIfAvailable.isPresent()) ? markitTokenIfAvailable.get() : null
            );
            f2WebViewContainers.add(f2WebViewContainer);
            addF2WebViewToLayout(f2WebViewContainer.getHybridWebView());
        }

        // Configure tab bar based on f2 configurations.
        configureTabBarForF2WebViewConfigurations();

        // Apply the F2WebViewConfigurations to the F2WebViewContainers and start loading.
        applyF2ConfigurationsToF2Containers();
    }

    private void applyF2ConfigurationsToF2Containers() {
        if (f2WebViewContainers == null || f2WebFragmentConfigurations == null) {
            return;
        }
        for (int i = 0; i < f2WebFragmentConfigurations.size(); i++) {
            f2WebViewContainers.get(i).configure();
        }
    }

    @Override
    public void updateView() {
        if (!isAdded()) {
            return;
        }

        // After a reported error, the collection is dropped, so this update shows NO_CONTENT
        // unless a reload is in progress.
        if (errorOccurred) {
            // Clear out the old collection so it will be fetched again.
            collection = Optional.absent();
            errorOccurred = false;
        }

        // Set tab bar and buttons visibility and state.
        int tabBarVisibility = tabBarContainerCollapsed ? View.INVISIBLE : View.VISIBLE;
        tabBarContainer.setVisibility(tabBarVisibility);
        updateButton(leftTabBarButton, leftTabBarIsSelected);
        updateButton(rightTabBarButton, rightTabBarIsSelected);
        // tabWasSelected is a one-shot flag set by tab taps. Web view visibility is switched only
        // once per tap, not on every updateView().
        if (tabWasSelected) {
            for (F2WebViewContainer f2WebViewContainer: f2WebViewContainers) {
                f2WebViewContainer.setWebViewVisibility(leftTabBarIsSelected, rightTabBarIsSelected);
            }
            tabWasSelected = false;
        }

        // Figure out what status to show.
        if (isReloading) {
            statusView.setStatus(StatusView.Status.LOADING);
        } else if (collection.isPresent()) {
            // Content is shown only when every container's DOM has loaded and the render tally has
            // reported completion. Until then the spinner stays up.
            if (!domDidLoad() || !f2appsFinishedRendering) {
                statusView.setStatus(StatusView.Status.LOADING);
            } else {
                // The reveal is delayed by 1000 ms. Because the fragment may be detached or
                // destroyed in that time, the runnable checks again before touching any views.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded() && f2WebViewContainers != null) {
                            // Finish up rendering on each web container.
                            for (F2WebViewContainer f2WebViewContainer : f2WebViewContainers) {
                                f2WebViewContainer.finishRendering();
                                f2WebViewContainer.setWebViewVisibility(leftTabBarIsSelected, rightTabBarIsSelected);
                                f2WebViewContainer.setNativeViewVisibility(View.VISIBLE);
                            }

                            // Hide the status view.
                            statusView.setStatus(StatusView.Status.HIDDEN);
                        }
                    }
                }, 1000);
            }
        } else {
            statusView.setStatus(StatusView.Status.NO_CONTENT);
        }
    }

    @Override
    public void setErrorOccurred(final boolean value) {
        errorOccurred = value;
    }

    @Override
    public void incrementF2AppCount() {
        f2AppCount++;
    }

    /**
     * Indicates that all F2 apps have been rendered, which is used to determine whether we can
     * display content.
     *
     * @param totalF2AppCount     Total # of F2 apps
     * @param renderedF2AppCount  Total # of rendered F2 apps
     */
    @Override
    public void finishF2LoadingIfReady(int totalF2AppCount, int renderedF2AppCount) {
        // Calls are ignored until the reported total matches the number of apps counted through
        // incrementF2AppCount().
        if (totalF2AppCount != f2AppCount) {
            return;
        }

        // With zero rendered apps, the flag stays false and LOADING remains shown.
        if (renderedF2AppCount > 0) {
            // All F2 apps should be rendered.
            f2appsFinishedRendering = true;
            updateView();
        }
    }

    @Override
    public void urlWasTapped(final String urlString) {
        // Only one navigation runs per visible session. onResume() clears the flag when the user
        // comes back, so repeated taps cannot launch duplicate screens.
        if (urlLoading) {
            return;
        }

        if (urlIsF2PageInUnselectedTab(urlString)) {
            // Link is pointing to the other tab, simulate tapping on selected tab.
            leftTabBarIsSelected = !leftTabBarIsSelected;
            rightTabBarIsSelected = !rightTabBarIsSelected;
            updateView();
            return;
        }

        // The flag is set before parsing, so an unparseable link also blocks further taps until
        // the next onResume().
        urlLoading = true;
        final NavigationContext navigationContext = getNavigationContext();
        final Activity activity = getActivity();

        // Launch story if it's our newsroom; otherwise open the URL in a dynamic presentation.
        HttpUrl url = HttpUrl.parse(urlString);
        if (url == null) {
            final String message = String.format(
                    (Locale)null,
                    "F2WebFragment attempted to parse an embedded link but failed: %s",
                    urlString
            );
            Log.exception(new IllegalArgumentException(message), message);
        } else {
            // Links on the paper's own host open natively. The story is keyed by ID when one can
            // be extracted from the URL, and by the full URL otherwise.
            if (url.host().equals(StringRef.PAPER_WEBSITE_HOST.get())) {
                Optional<String> id = Util.getWCMIdForUrl(url);
                if (id.isPresent()) {
                    launchNativeStory(new RemoteStory(id.get(), RemoteStory.RemoteStoryKeyType.ID, false));
                } else {
                    launchNativeStory(new RemoteStory(url.toString(), RemoteStory.RemoteStoryKeyType.URL, false));
                }
            } else {
                final Intent intent = DynamicPresentationActivity.newIntent(
                        BarcelonaApplication.getApplication().getApplicationContext(),
                        new URLPresentationSource(urlString, Optional.of(navigationContext))
                );
                if (activity != null) {
                    activity.startActivity(intent);
                }
            }
        }
    }

    @Override
    public void keyInputHasCompleted(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns true if the DOM for every Web view container has been fully loaded.
     *
     * @return True if fully loaded.
     */
    public boolean domDidLoad() {
        if (f2WebViewContainers == null) {
            return false;
        }
        for (F2WebViewContainer f2WebViewContainer: f2WebViewContainers) {
            // Ensure that every F2WebViewContainer is fully loaded.
            if (!f2WebViewContainer.getDomDidLoad()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Add HybridWebView to the layout, programmatically.
     *
     * @param webView The view to add.
     */
    private void addF2WebViewToLayout(HybridWebView webView) {
        // Fragment's rootView.
        RelativeLayout rootLayout = (RelativeLayout) getView();
        if (rootLayout == null) {
            return;
        }

        // Our layout parameters.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.addRule(RelativeLayout.BELOW, R.id.fragment_f2web_tab_bar_container);
        webView.setLayoutParams(layoutParams);

        // Add our dynamically created HybridWebView to the layout.
        rootLayout.addView(webView);
    }

    private void launchNativeStory(RemoteStory remoteStory) {
        Intent intent = StoryDetailActivity.createIntent(
                getActivity(),
                new StoryContentSource.RemoteStoryContentSource(remoteStory),
                0,
                Optional.of(getNavigationContext())
        );
        if (getActivity() != null) {
            getActivity().startActivity(intent);
        }
    }

    /**
     * True when the url links to an F2 page that is currently in the other unselected tab.
     *
     * In that case we don't want to launch a new Activity. Instead we want to switch
     * to the other tab.
     *
     * @param urlString String of the url to check.
     * @return True if the url is to an F2 page in the unselected tab.
     */
    private boolean urlIsF2PageInUnselectedTab(final String urlString) {

        // This assumes configurations have loaded. Tap callbacks come from web views that only
        // exist after processF2WebFragmentConfigurations() has run.
        if (f2WebFragmentConfigurations.size() == 1) {
            // Only one F2WebFragmentConfiguration in the list, so there's not a link to a different
            // tab possible.
            return false;
        }

        HttpUrl url = HttpUrl.parse(urlString);
        if (url == null) {
            final String message = String.format(
                    (Locale)null,
                    "F2WebFragment attempted to parse an embedded link but failed: %s",
                    urlString
            );
            Log.exception(new IllegalArgumentException(message), message);
            return false;
        }

        // Extract the slug from the url, if one is present.
        final List<String> pathSegments = url.pathSegments();
        Optional<String> slug = Optional.absent();
        // The slug is the second path segment. For example, "/markets/tsx" gives "tsx", while
        // "/markets" gives no slug.
        if (pathSegments.size() >= 2) {
            slug = Optional.of(pathSegments.get(1));
        }
        if (!slug.isPresent()) {
            // If there isn't a slug in the url then this isn't an F2 page that exists in one of the
            // tabs.
            return false;
        }

        // Extract the page slug of the F2 app in the unselected tab.
        int unselectedTabIndex = (leftTabBarIsSelected) ? 1 : 0;
        Optional<String> unselectedPageSlug = f2WebFragmentConfigurations.get(unselectedTabIndex).getPageSlug();
        if (!unselectedPageSlug.isPresent()) {
            return false;
        }

        // Slugs are compared without regard to case.
        return unselectedPageSlug.get().equalsIgnoreCase(slug.get());
    }

    @Override
    public boolean toolbarTitleAllUppercase() {
        return true;
    }

    @Override
    public boolean shouldShowMasthead() {
        return false;
    }

    private NavigationContext getNavigationContext() {
        Serializable o = getArguments().getSerializable(NavigationContext.INTENT_KEY_PARENT);
        Optional<NavigationContext> parentContext = (o != null) ? Optional.of((NavigationContext) o) : Optional.<NavigationContext>absent();

        return new DelegatingNavigationContext(parentContext);
    }

    private void setCollectionManagerNavContextAndPresenter() {
        NavigationContext navigationContext = getDelegatingNavigationContext();
        collectionManager.setNavigationContext(navigationContext);
        collectionManager.setPresentationSourcePresenter(getActivity() instanceof PresentationSourcePresenter
                ? Optional.<PresentationSourcePresenter>of((PresentationSourcePresenter) getActivity())
                : Optional.<PresentationSourcePresenter>absent());
    }

    private NavigationContext getDelegatingNavigationContext() {
        Serializable o = getArguments().getSerializable(NavigationContext.INTENT_KEY_PARENT);
        Optional<NavigationContext> parentContext = (o != null) ? Optional.of((NavigationContext) o) : Optional.<NavigationContext>absent();
        return new DelegatingNavigationContext(parentContext);
    }

    // Listen for login state changes so that F2 pages are reloaded when the user
    // logs in or out.
    private UserManager.EventListener userManagerEventListener = new UserManager.EventListener() {
        @Override
        public void statusChanged(UserManager.Status status) {
            UserManager userManager = UserManager.Companion.getSharedInstance();
            if (userManager == null) { return; }

            // Only a settled READY status counts, and only when it differs from the last seen
            // login state. This avoids reloading on intermediate statuses or repeated READY
            // events.
            if (status == UserManager.Status.READY && userManager.isSignedIn() != wasUserLoggedIn) {
                // Cookies are cleared on logout so the reloaded pages do not reuse the previous
                // user's session.
                if (!userManager.isSignedIn()) {
                    // Clear the cookies when the user logs out.
                    clearF2Cookies();
                }
                // Reload if the login status changes.
                reload();
                // The stored state is updated after reload() is started. A repeated READY with the
                // same state then triggers nothing.
                wasUserLoggedIn = userManager.isSignedIn();
            }
        }
    };

    /**
     * Clear any cookies saved by F2.
     */
    private void clearF2Cookies() {
        final CookieManager cookieManager = CookieManager.getInstance();
        // API 21 and later clear cookies asynchronously through a callback. Older versions need a
        // CookieSyncManager bound to a context, so that path is skipped when the fragment has no
        // activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean success) {
                    if (success) {
                        Log.d("Cookies have been cleared");
                    }
                }
            });
        } else {
            Activity activity = getActivity();
            if (activity == null) { return; }
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(activity);
            cookieSyncManager.startSync();
            cookieManager.removeAllCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

    ////////////////////////////
    //region TabBar Configuration

    private void configureTabBar(final View fragmentView) {
        if (leftTabBarButton == null || rightTabBarButton == null) {
            return;
        }

        if (fragmentView != null) {
            View topDivider = fragmentView.findViewById(R.id.fragment_f2web_tab_bar_top_divider);
            View centerDivider = fragmentView.findViewById(R.id.fragment_f2web_tab_bar_button_divider);
            View bottomDivider = fragmentView.findViewById(R.id.fragment_f2web_tab_bar_bottom_divider);
            topDivider.setBackgroundColor(ColorRef.MARKET_PROFILE_TAB_BAR_DIVIDER_COLOR.get());
            centerDivider.setBackgroundColor(ColorRef.MARKET_PROFILE_TAB_BAR_DIVIDER_COLOR.get());
            bottomDivider.setBackgroundColor(ColorRef.MARKET_PROFILE_TAB_BAR_DIVIDER_COLOR.get());
        }

        // Configure buttons from base style.
        updateButton(leftTabBarButton, true);
        updateButton(rightTabBarButton, rightTabBarIsSelected);

        // Set listeners.
        leftTabBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the already selected tab does nothing, which keeps the two selection
                // flags mutually exclusive.
                if (v instanceof Button) {
                    if (leftTabBarIsSelected) {
                        return;
                    }
                    leftTabBarIsSelected = true;
                    rightTabBarIsSelected = false;
                    tabWasSelected = true;
                    updateView();
                }
            }
        });
        rightTabBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof Button) {
                    if (rightTabBarIsSelected) {
                        return;
                    }
                    rightTabBarIsSelected = true;
                    leftTabBarIsSelected = false;
                    tabWasSelected = true;
                    updateView();
                }
            }
        });
    }

    private void configureTabBarForF2WebViewConfigurations() {
        if (f2WebFragmentConfigurations == null) {
            return;
        }

        // A single page collapses the bar. Two pages make it visible, with the left tab selected
        // by default.
        if (f2WebFragmentConfigurations.size() == 1) {
            collapseTabBar();
        } else {
            tabBarContainerCollapsed = false;
        }

        leftTabBarIsSelected = true;
        rightTabBarIsSelected = false;
        updateTabBarTitles();
    }

    private void updateButton(Button button, boolean boolSelected) {
        if (button == null) {
            return;
        }
        if (boolSelected) {
            button.setBackgroundColor(ColorRef.MARKET_PROFILE_TAB_BAR_BACKGROUND_SELECTED.get());
            button.setTextColor(ColorRef.MARKET_PROFILE_TAB_BAR_TITLE_SELECTED.get());
            button.setTypeface(FontRef.MARKET_PROFILE_TAB_BAR_SELECTED.get());
            button.setTextSize(FontSizeRef.MARKET_PROFILE_TAB_BAR_SELECTED.get());
        } else {
            button.setBackgroundColor(ColorRef.MARKET_PROFILE_TAB_BAR_BACKGROUND_NORMAL.get());
            button.setTextColor(ColorRef.MARKET_PROFILE_TAB_BAR_TITLE_NORMAL.get());
            button.setTypeface(FontRef.MARKET_PROFILE_TAB_BAR_NORMAL.get());
            button.setTextSize(FontSizeRef.MARKET_PROFILE_TAB_BAR_NORMAL.get());
        }
    }

    private void collapseTabBar() {
        // Collapsing applies only to exactly one built container, because its web view is re-laid
        // out to fill the area instead of sitting below the tab bar.
        if (!isAdded() || tabBarContainer == null || f2WebViewContainers == null || f2WebViewContainers.size() > 1) {
            return;
        }

        HybridWebView hybridWebView = f2WebViewContainers.get(0).getHybridWebView();
        // Update the layout of our single HybridWebView.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) hybridWebView.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        // The BELOW rule is removed before it is added again, so the tab bar anchor does not stay
        // in place alongside the new one.
        layoutParams.removeRule(RelativeLayout.BELOW);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.fragment_f2web_root);
        hybridWebView.setLayoutParams(layoutParams);
        tabBarContainerCollapsed = true;
        updateView();
    }

    private void updateTabBarTitles() {
        // Page title: left tab
        Optional<String> leftTabTitle = collectionManager.getTitleForPage(0);
        // Page title: right tab
        Optional<String> rightTabTitle = collectionManager.getTitleForPage(1);

        leftTabBarButton.setText(leftTabTitle.or(""));
        rightTabBarButton.setText(rightTabTitle.or(""));
    }
    //endregion TabBar Configuration
    ////////////////////////////

    //region Handler

    private final Handler handler = new Handler();

    //endregion Handler
}
