/*
 * Runs one Robolectric test that starts the app against a local ContentServer, opens the screen
 * named in the run.args system property and prints what came of it. RunApplication starts the
 * server and sets the API base URL, then lets the app start. run() turns the screen name into an
 * intent through intentFor, builds that activity and pumps the main looper with settle. It then
 * marks each loaded web view's page as finished, settles again and prints the chosen log lines,
 * the visible view tree, the latest toast and each activity the app started.
 */
package com.solvalor.barcelona;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.solvalor.barcelona.activities.AccountCreationActivity;
import com.solvalor.barcelona.activities.DynamicPresentationActivity;
import com.solvalor.barcelona.activities.RemoteStory;
import com.solvalor.barcelona.activities.SignInActivity;
import com.solvalor.barcelona.activities.StoryContentSource;
import com.solvalor.barcelona.activities.StoryDetailActivity;
import com.solvalor.barcelona.activities.dynamic.F2AppPresentationSource;
import com.solvalor.barcelona.activities.dynamic.URLPresentationSource;
import com.solvalor.barcelona.fragments.f2.SectionF2AppCollectionSource;
import com.solvalor.barcelona.fragments.f2.WatchlistLoginPresentationSource;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The `./run` command: starts the app with the stand-in content server, opens one screen through
 * the intent the app itself builds and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ScreenRunner.RunApplication.class)
public class ScreenRunner {
    /**
     * Only log entries with one of these tags are printed; entries under every other tag are
     * dropped.
     */
    private static final List<String> PRINTED_TAGS = Arrays.asList("Barcelona", "FirebaseAnalytics", "mParticle");

    /** Points the app at the stand-in server before it starts. */
    public static class RunApplication extends BarcelonaApplication {
        @Override
        public void onCreate() {
            try {
                // The content folder comes from the run.contentDir system property, or
                // stubs/content relative to the working directory when it is unset.
                ContentServer server = ContentServer.start(new File(System.getProperty("run.contentDir", "stubs/content")), 0);
                // This has to happen before super.onCreate, so that the app reads the server's
                // base URL from the first moment it starts.
                System.setProperty(APIManager.BASE_URL_PROPERTY, server.getBaseUrl());
            } catch (Exception e) {
                // A server that fails to start stops the application from being created, so the
                // run never goes on without its content.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @Test
    public void run() throws Exception {
        // Splits on runs of whitespace: "story 1001" gives screen "story" and arg "1001", and
        // words after the second are ignored. A blank property yields the single word "", which
        // intentFor rejects as unknown.
        String[] args = System.getProperty("run.args", "start").trim().split("\\s+");
        String screen = args[0];
        String arg = args.length > 1 ? args[1] : "";
        Intent intent = intentFor(screen, arg);
        // "start" gives a null intent, so no activity is built and only the app's own startup is
        // settled and its logs printed; setup() takes a built activity through create, start and
        // resume.
        Activity activity = intent == null ? null : Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        // The first settle lets the activity's background loads fill its web views, so
        // finishPageLoads has pages to finish.
        settle();
        if (activity != null) {
            // Robolectric has no web engine: tell each web view that its page has finished loading.
            finishPageLoads(activity.getWindow().getDecorView());
            // A second settle runs the work that the onPageFinished callbacks posted.
            settle();
        }
        System.out.println("== Log ==");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (PRINTED_TAGS.contains(item.tag)) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        if (activity != null) {
            System.out.println("== Screen: " + activity.getClass().getSimpleName() + " ==");
            print(activity.getWindow().getDecorView());
        }
        // Only the most recent toast is shown, even if several were posted.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        // Each call removes the intent it returns, so the loop prints every recorded start once
        // and ends when the queue is empty.
        while ((started = shadowOf(BarcelonaApplication.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("== Started: " + started);
        }
    }

    /**
     * Builds each intent with the app's own factory methods, so extras and flags match those of a
     * real launch. "signin", "account" and "watchlist" ignore arg, and any other unknown name
     * throws.
     */
    private static Intent intentFor(String screen, String arg) {
        BarcelonaApplication app = BarcelonaApplication.getApplication();
        switch (screen) {
            case "start":
                return null;
            case "url":
                return DynamicPresentationActivity.newIntent(app, new URLPresentationSource(arg, Optional.<NavigationContext>absent()));
            case "story":
            case "story-url":
                // "story" and "story-url" share this branch and differ only in whether arg is read
                // as a story ID or as a URL.
                return StoryDetailActivity.createIntent(app, new StoryContentSource.RemoteStoryContentSource(new RemoteStory(arg,
                        screen.equals("story") ? RemoteStory.RemoteStoryKeyType.ID : RemoteStory.RemoteStoryKeyType.URL, false)),
                        0, Optional.<NavigationContext>absent());
            case "section":
                return DynamicPresentationActivity.newIntent(app, new F2AppPresentationSource(Optional.<NavigationContext>absent(),
                        new SectionF2AppCollectionSource(arg), true));
            case "watchlist":
                return DynamicPresentationActivity.newIntent(app, new WatchlistLoginPresentationSource(Optional.<NavigationContext>absent()));
            case "signin":
                return SignInActivity.createIntent(app, false);
            case "account":
                return AccountCreationActivity.Companion.createIntent(app, false);
            default:
                throw new IllegalArgumentException("Unknown screen: " + screen);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component; its class is loaded by name and cast to
        // Activity without any check.
        return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Lets the main looper and the background loads run until they have had time to finish. */
    private static void settle() throws InterruptedException {
        // Sixty rounds of idling and 50 ms sleeps take at least three seconds whether or not the
        // work has finished; there is no condition to stop early.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void finishPageLoads(View view) {
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            ShadowWebView shadow = shadowOf(webView);
            // Only a web view with a client and some loaded content gets the callback. When the
            // content came through loadDataWithBaseURL and no URL was loaded, the URL passed is
            // null.
            if (shadow.getWebViewClient() != null && (shadow.getLastLoadDataWithBaseURL() != null || shadow.getLastLoadedUrl() != null)) {
                shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishPageLoads(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Web views are printed before the visibility check, so a hidden one still shows up and is
     * marked as hidden; data loaded with a base URL takes priority over the last loaded URL.
     */
    private static void print(View view) {
        if (view instanceof WebView) {
            // A page's web view may stay hidden until its scripts report, which no engine runs here.
            ShadowWebView shadow = shadowOf((WebView) view);
            System.out.println((view.isShown() ? "[web] " : "[web, hidden] ") + (shadow.getLastLoadDataWithBaseURL() != null
                    ? shadow.getLastLoadDataWithBaseURL().data : shadow.getLastLoadedUrl()));
        }
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            // printed above, with its children the native views
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[text] " + ((TextView) view).getText());
        }
        // A WebView is a ViewGroup too, so the native views placed inside it are walked here.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
