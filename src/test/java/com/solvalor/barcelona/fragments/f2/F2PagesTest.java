/*
 * Tests F2 pages shown by DynamicPresentationActivity: the signed-out watchlist prompt, the
 * watchlist and alerts pages after sign-in, sections loaded by key, reloads on sign-in and
 * sign-out, and link routing. present sets up the activity and waits until the shared UserManager
 * is READY, so the later register and signOut calls act on a started manager. pageOf finds the
 * newest HybridWebView under the shown F2WebFragment, and htmlOf reads the HTML last loaded into
 * it. A page stays invisible behind the status view until the page has finished and its apps have
 * registered and rendered through the JavaScript bridge. loadPage replays those callbacks and
 * moves the looper past the one-second delay after which the tests see the status view go.
 */
package com.solvalor.barcelona.fragments.f2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.mindsea.library.hybridwebview.HybridWebView;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.TestApplication;
import com.solvalor.barcelona.activities.AccountCreationActivity;
import com.solvalor.barcelona.activities.DynamicPresentationActivity;
import com.solvalor.barcelona.activities.SignInActivity;
import com.solvalor.barcelona.activities.StoryDetailActivity;
import com.solvalor.barcelona.activities.dynamic.F2AppPresentationSource;
import com.solvalor.barcelona.activities.dynamic.PresentationSource;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.model.Section;
import com.solvalor.barcelona.user.UserManager;
import com.solvalor.barcelona.util.SectionLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class F2PagesTest {
    /**
     * Captures the token a signed-in page embeds: 36 characters of lowercase hex digits and
     * hyphens. A signed-out page has "var markitToken = null" instead.
     */
    private static final Pattern MARKIT_TOKEN = Pattern.compile("var markitToken = \"([0-9a-f-]{36})\"");

    private static ActivityController<DynamicPresentationActivity> present(PresentationSource source) throws Exception {
        Intent intent = DynamicPresentationActivity.newIntent(RuntimeEnvironment.getApplication(), source);
        ActivityController<DynamicPresentationActivity> controller = Robolectric.buildActivity(DynamicPresentationActivity.class, intent).setup();
        // Waits for READY so that sign-in and sign-out steps later in a test act on a user manager
        // that has finished starting.
        TestApplication.waitUntil(() -> UserManager.Companion.getSharedInstance().getStatus() == UserManager.Status.READY);
        return controller;
    }

    private static ActivityController<DynamicPresentationActivity> presentSection(String key) throws Exception {
        // Presents a section by key through a section collection source, with no parent context.
        return present(new F2AppPresentationSource(Optional.absent(), new SectionF2AppCollectionSource(key), true));
    }

    private static Fragment shown(DynamicPresentationActivity activity) {
        // Returns whatever fragment sits in the container. Tests poll it for the class they
        // expect.
        return activity.getFragmentManager().findFragmentById(R.id.activity_dynamic_presentation_fragment_container);
    }

    /** The web view of the latest F2 page the fragment shows, or null before there is one. */
    private static HybridWebView pageOf(DynamicPresentationActivity activity) {
        Fragment fragment = shown(activity);
        // Returns null while another fragment is shown or its view is not yet created, so
        // waitUntil loops can poll without failing.
        if (!(fragment instanceof F2WebFragment) || fragment.getView() == null) {
            return null;
        }
        ViewGroup root = (ViewGroup) fragment.getView();
        HybridWebView page = null;
        // Keeps the last HybridWebView child. After a reload the new page is the one left in the
        // root, and the old page is detached.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof HybridWebView) {
                page = (HybridWebView) root.getChildAt(i);
            }
        }
        return page;
    }

    private static String htmlOf(HybridWebView page) {
        // Throws if nothing has been loaded yet, so callers first wait for a non-null load.
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    private static void signIn() throws Exception {
        // Registering a new account signs the user in. waitUntil covers the asynchronous change to
        // signed in.
        TestApplication.await(UserManager.Companion.getSharedInstance().register("Ana", "ana@example.org", "secret-1"));
        TestApplication.waitUntil(() -> UserManager.Companion.getSharedInstance().isSignedIn());
    }

    @Test
    public void signedOutTheWatchlistAsksToSignIn() throws Exception {
        DynamicPresentationActivity activity = present(new WatchlistLoginPresentationSource(Optional.absent())).get();
        TestApplication.waitUntil(() -> shown(activity) instanceof WatchlistLoginFragment);
        // settle lets the login fragment finish binding its texts and toolbar title before they
        // are checked.
        TestApplication.settle();

        View ui = activity.findViewById(R.id.fragment_watchlist_login_UI_container);
        assertEquals(View.VISIBLE, ui.getVisibility());
        // Signed out, the login UI is shown and the status view is gone, so nothing is loading.
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_watchlist_login_status_view).getVisibility());
        assertEquals(activity.getString(R.string.watchlist_login_fragment_overview),
                ((TextView) activity.findViewById(R.id.fragment_watchlist_login_overview_text_view)).getText().toString());
        assertEquals(activity.getString(R.string.watchlist_login_fragment_cta),
                ((TextView) activity.findViewById(R.id.fragment_watchlist_login_cta_text_view)).getText().toString());
        TextView createAccount = activity.findViewById(R.id.fragment_watchlist_login_create_account_button);
        assertEquals(activity.getString(R.string.watchlist_login_fragment_create_account_button_title), createAccount.getText().toString());
        assertEquals("WATCHLIST", ((TextView) activity.findViewById(R.id.barcelona_toolbar_container_title_text_view)).getText().toString());

        createAccount.performClick();
        // getNextStartedActivity takes the started intent off the queue, so the next check sees
        // only the intent from the second click.
        assertEquals(AccountCreationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.fragment_watchlist_login_already_have_account_button).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void afterSignInTheWatchlistPageLoadsWithTheMarkitTokenAndShowsWhenRendered() throws Exception {
        DynamicPresentationActivity activity = present(new WatchlistLoginPresentationSource(Optional.absent())).get();
        TestApplication.waitUntil(() -> shown(activity) instanceof WatchlistLoginFragment);

        // Signing in replaces the login fragment with the watchlist's F2 page, and waitUntil polls
        // until that page has HTML.
        signIn();
        TestApplication.waitUntil(() -> pageOf(activity) != null && shadowOf(pageOf(activity)).getLastLoadDataWithBaseURL() != null);
        HybridWebView page = pageOf(activity);
        String html = htmlOf(page);
        assertTrue(html, html.contains("\"appId\":\"com_barcelona_watchlist\""));
        Matcher token = MARKIT_TOKEN.matcher(html);
        // Signed in, the page embeds a token rather than null.
        assertTrue(html, token.find());
        View statusView = activity.findViewById(R.id.fragment_f2web_status_view);
        // Until its apps render, the page is invisible and the status view covers it.
        assertEquals(View.VISIBLE, statusView.getVisibility());
        assertEquals(View.INVISIBLE, page.getVisibility());

        // What the page does as it loads: the DOM is there, then its one app registers and renders.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://www.barcelona-news.example/markets/watchlist");
        F2WebJavascriptInterface bridge = (F2WebJavascriptInterface) shadowOf(page).getJavascriptInterface(F2WebJavascriptInterface.NAME);
        bridge.appRegistered("com_barcelona_watchlist");
        bridge.appRendered("com_barcelona_watchlist");
        shadowOf(Looper.getMainLooper()).idle();
        // Rendering does not swap the views at once: after a plain idle the status view is still
        // up.
        assertEquals(View.VISIBLE, statusView.getVisibility());
        // Only after one more second of looper time is the status view gone and the page shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, statusView.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());

        // The alerts menu item starts another DynamicPresentationActivity. The test sets it up
        // from the captured intent, because Robolectric does not launch it.
        shadowOf(activity).clickMenuItem(R.id.watchlist_alerts_menu_item);
        Intent alerts = shadowOf(activity).getNextStartedActivity();
        assertEquals(DynamicPresentationActivity.class.getName(), alerts.getComponent().getClassName());
        DynamicPresentationActivity alertsActivity = Robolectric.buildActivity(DynamicPresentationActivity.class, alerts).setup().get();
        TestApplication.waitUntil(() -> pageOf(alertsActivity) != null && shadowOf(pageOf(alertsActivity)).getLastLoadDataWithBaseURL() != null);
        assertTrue(htmlOf(pageOf(alertsActivity)).contains("\"appId\":\"com_barcelona_alerts\""));
        assertEquals("ALERTS", ((TextView) alertsActivity.findViewById(R.id.barcelona_toolbar_container_title_text_view)).getText().toString());
    }

    @Test
    public void aSectionLoadsByKeyWithItsTitleAndAnAdBetweenItsApps() throws Exception {
        DynamicPresentationActivity activity = presentSection("markets").get();
        TestApplication.waitUntil(() -> pageOf(activity) != null && shadowOf(pageOf(activity)).getLastLoadDataWithBaseURL() != null);

        assertEquals("MARKETS", ((TextView) activity.findViewById(R.id.barcelona_toolbar_container_title_text_view)).getText().toString());
        String html = htmlOf(pageOf(activity));
        // Section frequency 2 from the first app on (minimum 1): one ad, between the two apps.
        int firstApp = html.indexOf("data-app-id=\"com_barcelona_market_summary\"");
        int ad = html.indexOf("class=\"f2-ad\"");
        int secondApp = html.indexOf("data-app-id=\"com_barcelona_quote\"");
        assertTrue(html, firstApp >= 0 && firstApp < ad && ad < secondApp);
        assertEquals(ad, html.lastIndexOf("class=\"f2-ad\""));
        // The section was opened signed out, so the token is null.
        assertTrue(html, html.contains("var markitToken = null"));
        // The ad placeholder is the web view's first child, a TextView labelled "Ad" that is still
        // invisible at this point.
        View adView = pageOf(activity).getChildAt(0);
        assertEquals("Ad", ((TextView) adView).getText().toString());
        assertEquals(View.INVISIBLE, adView.getVisibility());
        // Loading the section also stores it in the database, under SectionLoader's collection and
        // the key. The stored title is "Markets", while the toolbar shows it in capitals.
        Section stored = TestApplication.await(DatabaseManager.sharedInstance().<Section>read(SectionLoader.COLLECTION, "markets"));
        assertEquals("Markets", stored.getTitle());
    }

    /** What a page does as it loads: the DOM is there, then its apps register and render. */
    private static void loadPage(HybridWebView page, String... appIds) {
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://www.barcelona-news.example/markets/");
        F2WebJavascriptInterface bridge = (F2WebJavascriptInterface) shadowOf(page).getJavascriptInterface(F2WebJavascriptInterface.NAME);
        for (String appId : appIds) {
            bridge.appRegistered(appId);
        }
        for (String appId : appIds) {
            bridge.appRendered(appId);
        }
        // idle runs the posted tasks, and idleFor then moves the clock past the one-second delay
        // before the page is shown.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aReloadReplacesThePageAndShowsItOnceItsOwnAppsHaveRendered() throws Exception {
        DynamicPresentationActivity activity = presentSection("markets").get();
        TestApplication.waitUntil(() -> pageOf(activity) != null);
        HybridWebView first = pageOf(activity);
        // The first page is fully rendered, so its status view is gone before the reload.
        loadPage(first, "com_barcelona_market_summary", "com_barcelona_quote");
        View statusView = activity.findViewById(R.id.fragment_f2web_status_view);
        assertEquals(View.GONE, statusView.getVisibility());

        signIn();
        // Signing in reloads the section into a new web view. Polling on object identity catches
        // the swap.
        TestApplication.waitUntil(() -> pageOf(activity) != first);
        HybridWebView second = pageOf(activity);
        // The old page has been removed from the fragment's root.
        assertNull(first.getParent());
        loadPage(second);
        // The new page brings the status view back until its own apps render. The earlier page's
        // renders do not count.
        assertEquals(View.VISIBLE, statusView.getVisibility());
        loadPage(second, "com_barcelona_market_summary", "com_barcelona_quote");
        assertEquals(View.GONE, statusView.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
    }

    @Test
    public void aMissingSectionShowsNoContent() throws Exception {
        // For an unknown key, the status view shows its no-content text and no page is ever
        // created.
        DynamicPresentationActivity activity = presentSection("no-such-section").get();
        TestApplication.waitUntil(() -> activity.findViewById(R.id.status_view_no_content_text_view).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_f2web_status_view).getVisibility());
        assertNull(pageOf(activity));
    }

    @Test
    public void linksOpenStoriesOrWebPagesAndSigningOutReloadsWithoutCookies() throws Exception {
        ActivityController<DynamicPresentationActivity> controller = presentSection("markets");
        DynamicPresentationActivity activity = controller.get();
        TestApplication.waitUntil(() -> pageOf(activity) != null);
        HybridWebView page = pageOf(activity);

        // A story link on the paper's site opens StoryDetailActivity instead of loading inside the
        // web view.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.barcelona-news.example/news/local/story.html?id=1001");
        assertEquals(StoryDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().resume();
        // A link to another host opens in a new DynamicPresentationActivity.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://quotes.example.org/SAN.MC");
        assertEquals(DynamicPresentationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        signIn();
        // Signing in reloads the page with a token embedded, which the pattern detects.
        TestApplication.waitUntil(() -> MARKIT_TOKEN.matcher(htmlOf(pageOf(activity))).find());
        // The cookie is set for the page's origin just before sign-out, and the reload that
        // sign-out triggers must clear it.
        CookieManager.getInstance().setCookie("https://www.barcelona-news.example/markets/", "f2session=1");
        UserManager.Companion.getSharedInstance().signOut();
        // Sign-out reloads the page with a null token. The fragment still holds a page afterwards.
        TestApplication.waitUntil(() -> htmlOf(pageOf(activity)).contains("var markitToken = null"));
        assertNull(CookieManager.getInstance().getCookie("https://www.barcelona-news.example/markets/"));
        assertNotNull(pageOf(activity));
    }
}
