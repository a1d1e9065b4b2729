/*
 * Tests StoryDetailActivity for stories opened by ID: the HTML it loads into its HybridWebView,
 * the native views placed over that page, how ads are spread through it, a stored story read while
 * the server is down, error and reload, the intents started by sharing, links and media, and the
 * mParticle analytics logging. open keeps the ActivityController so a test can drive the lifecycle
 * later. awaitPage waits for the generated page, and articleBlocks maps the page's blocks to the
 * native views by matching placeholder order to the order of the web view's children.
 */
package com.solvalor.barcelona.activities;

import static com.solvalor.barcelona.TestApplication.await;
import static com.solvalor.barcelona.TestApplication.logs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.common.base.Optional;
import com.mindsea.library.hybridwebview.HybridWebView;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.TestApplication;
import com.solvalor.barcelona.activities.dynamic.URLPresentationSource;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.analytics.SectionContext;
import com.solvalor.barcelona.layout.cells.gallery.GalleryPreviewView;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.Story;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.util.FontSizeChanger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoryDetailActivityTest {
    /**
     * This is kept so that a test can pause and resume the same activity after opening it.
     */
    private ActivityController<StoryDetailActivity> controller;

    private StoryDetailActivity open(String id) {
        Intent intent = StoryDetailActivity.createIntent(RuntimeEnvironment.getApplication(),
                new StoryContentSource.RemoteStoryContentSource(new RemoteStory(id, RemoteStory.RemoteStoryKeyType.ID, false)),
                0, Optional.<NavigationContext>of(new SectionContext("News", "Local")));
        controller = Robolectric.buildActivity(StoryDetailActivity.class, intent).setup();
        return controller.get();
    }

    private static void storeConfig() throws Exception {
        // Reads stubs/content/config.json, stores it as the AppConfig and waits for the stored
        // future. The settle that follows lets follow-on work finish, so tests that then take the
        // server down still have a config.
        await(AppConfig.store(AppConfig.fromJSON(new ObjectMapper().readTree(new File("stubs/content/config.json")))));
        TestApplication.settle();
    }

    private static HybridWebView webView(StoryDetailActivity activity) {
        return activity.findViewById(R.id.activity_story_detail_hybrid_web_view);
    }

    private static String awaitPage(StoryDetailActivity activity) throws Exception {
        // The page counts as ready only once content arrives through loadDataWithBaseURL; a plain
        // loadUrl does not satisfy the wait.
        TestApplication.waitUntil(() -> shadowOf(webView(activity)).getLastLoadDataWithBaseURL() != null);
        return shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data;
    }

    /** The article's blocks in order: tag names, or for a native view's placeholder the kind of its view. */
    private static List<String> articleBlocks(StoryDetailActivity activity, String html) {
        Document page = Jsoup.parse(html);
        List<String> placeholderIds = page.select(".native-view").eachAttr("id");
        // There must be one web view child per native-view placeholder. The i-th placeholder id is
        // taken to belong to the i-th child.
        assertEquals(placeholderIds.size(), webView(activity).getChildCount());
        List<String> blocks = new ArrayList<>();
        // Only direct children of the first article element count, so nested markup inside a block
        // adds nothing to the list.
        for (Element element : page.selectFirst("article").children()) {
            blocks.add(element.hasClass("native-view")
                    ? kind(webView(activity).getChildAt(placeholderIds.indexOf(element.id()))) : element.tagName());
        }
        return blocks;
    }

    private static String kind(View view) {
        if (view instanceof PublisherAdView) {
            return "ad";
        }
        if (view instanceof GalleryPreviewView) {
            return "media";
        }
        // Any other view that contains a jw_player view counts as video, and everything else
        // counts as other.
        return view.findViewById(R.id.jw_player) != null ? "video" : "other";
    }

    /**
     * Walks depth-first and joins each TextView's text with a trailing newline; buttons are
     * TextViews too, so their labels appear. A view that is neither a TextView nor a ViewGroup
     * adds nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    @Test
    public void rendersParagraphsBylineTopicsAndAnAdEveryStoryFrequencyParagraphsUpToTheMax() throws Exception {
        StoryDetailActivity activity = open("1001");
        String html = awaitPage(activity);

        assertTrue(html, html.contains("after a debate that lasted almost six hours.</p>"));
        assertTrue(html, html.contains("youtube.com/embed/M7lc1UVf-VE"));
        // story_frequency 2 and story_frequency_max 3; the featured JW video follows the first element.
        assertEquals(Arrays.asList("p", "video", "ad", "p", "media", "ad", "p", "media", "ad", "div", "p"),
                articleBlocks(activity, html));
        // The native views are children of the web view, so their texts, such as the title, byline
        // and topics, are read from it.
        String texts = texts(webView(activity));
        assertTrue(texts, texts.startsWith("City council approves new tram line\n"));
        assertTrue(texts, texts.contains("By Marta Puig, Jordi Vidal"));
        assertTrue(texts, texts.contains("Related topics\nTransit\nCity Hall"));
        assertEquals(View.GONE, activity.findViewById(R.id.activity_story_detail_no_content_view).getVisibility());

        ArrayList<View> large = new ArrayList<>();
        // The first view labelled "Large" is clicked, which must both store the font size and run
        // JavaScript that adds the font-large class.
        webView(activity).findViewsWithText(large, "Large", View.FIND_VIEWS_WITH_TEXT);
        large.get(0).performClick();
        assertEquals(Optional.of(FontSizeChanger.FontSize.LARGE), FontSizeChanger.getStoredFontSize());
        assertTrue(shadowOf(webView(activity)).getLastEvaluatedJavascript().endsWith("add('font-large');"));
    }

    @Test
    public void withTheServerDownAShortStoredStoryShowsWithOneAdAtTheEnd() throws Exception {
        storeConfig();
        // A one-paragraph story is written to the single_stories store under the key 2001, and
        // only then is the server taken down, so the activity can find it nowhere but in the
        // database.
        Story story = Story.FROM_JSON_FACTORY.createFromJSON(new ObjectMapper().readTree("{\"_id\":\"2001\",\"type\":\"story\","
                + "\"title\":\"Short\",\"content_elements\":[{\"type\":\"text\",\"html\":\"<p>Only one paragraph.</p>\"}]}"));
        await(DatabaseManager.sharedInstance().write("single_stories", "2001", story));
        System.setProperty(APIManager.BASE_URL_PROPERTY, TestApplication.deadServerUrl());

        StoryDetailActivity activity = open("2001");
        String html = awaitPage(activity);

        assertTrue(html, html.contains("<p>Only one paragraph.</p>"));
        // Even a story with a single paragraph gets exactly one ad, placed after it.
        assertEquals(Arrays.asList("p", "ad"), articleBlocks(activity, html));
    }

    @Test
    public void aFailedLoadShowsErrorAndReloadShowsTheStory() throws Exception {
        storeConfig();
        System.setProperty(APIManager.BASE_URL_PROPERTY, TestApplication.deadServerUrl());
        StoryDetailActivity activity = open("1001");
        View error = activity.findViewById(R.id.status_view_error_container);
        // isShown also checks the ancestors, so this waits until the error container is truly on
        // screen.
        TestApplication.waitUntil(() -> error.isShown());

        // The base URL points at the live server again before the reload, so the second request
        // succeeds.
        System.setProperty(APIManager.BASE_URL_PROPERTY, TestApplication.server.getBaseUrl());
        activity.findViewById(R.id.no_content_view_button_reload).performClick();
        assertTrue(awaitPage(activity).contains("The city council approved the new tram line"));
        // After a successful reload the no-content view is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.activity_story_detail_no_content_view).getVisibility());
    }

    @Test
    public void shareMenuLinksAndFeaturedMediaOpenTheirScreens() throws Exception {
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers a chooser activity with an ACTION_CHOOSER filter, so that chooser intents
        // resolve in Robolectric's package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chooser, filter);
        StoryDetailActivity activity = open("1001");
        awaitPage(activity);

        MenuBuilder menu = new MenuBuilder(activity);
        // The activity fills a hand-built MenuBuilder through its own onCreateOptionsMenu, and the
        // share item is then triggered by its id.
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.share_MenuItem, 0);
        // The started intent is a chooser, and the real share intent is the one it carries in
        // EXTRA_INTENT.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Barcelona News: City council approves new tram line", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://www.barcelona-news.example/news/local/city-council-approves-new-tram-line",
                shared.getStringExtra(Intent.EXTRA_TEXT));

        HybridWebView webView = webView(activity);
        // A mailto link must become a chooser whose inner intent lists the address in its
        // EXTRA_EMAIL array.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:tram@barcelona-news.example");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertArrayEquals(new String[] {"tram@barcelona-news.example"},
                ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL));

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://markets.example.org/quotes");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(DynamicPresentationActivity.class.getName(), link.getComponent().getClassName());
        // The extra key is not checked; the test only requires that some extra holds a
        // URLPresentationSource.
        assertTrue(link.getExtras().keySet().stream().anyMatch(key -> link.getExtras().get(key) instanceof URLPresentationSource));

        ((GalleryPreviewView) webView.getChildAt(0)).getMediaView(1).performClick();
        // The gallery preview is the web view's first child; tapping its media view 1 must pass
        // index 1, and the default of -1 makes a missing extra fail.
        Intent media = shadowOf(activity).getNextStartedActivity();
        assertEquals(PagingMediaActivity.class.getName(), media.getComponent().getClassName());
        assertEquals(1, media.getIntExtra(PagingMediaActivity.class.getName() + ".index", -1));
    }

    @Test
    public void eachResumeLogsOnePageViewWithTheStorysLabels() throws Exception {
        storeConfig();
        StoryDetailActivity activity = open("1001");
        awaitPage(activity);
        TestApplication.settle();

        List<String> screens = screenViews();
        // Exactly one screen view is logged after the first resume, and it must carry every label
        // below.
        assertEquals(1, screens.size());
        for (String label : Arrays.asList("storyDate=2024-03-14T09:30:00.000Z", "writerByline=Marta Puig,Jordi Vidal",
                "wcmID=1001", "featuredMedia=Video", "Content ID=1001")) {
            assertTrue(screens.get(0), screens.get(0).contains(label));
        }
        // The story has both an inline and a featured video: the featured one is reported.
        assertTrue(logs("mParticle").toString(), logs("mParticle").stream().anyMatch(
                message -> message.startsWith("event View Article") && message.contains("Video Placement Type=Featured")));
        // Pausing and resuming must log exactly one more screen view, for two in total.
        controller.pause().resume();
        assertEquals(2, screenViews().size());
    }

    private static List<String> screenViews() {
        List<String> screens = new ArrayList<>();
        for (String message : logs("mParticle")) {
            // Only mParticle messages that begin with "screen Screen View" count as screen views;
            // event messages are skipped.
            if (message.startsWith("screen Screen View")) {
                screens.add(message);
            }
        }
        return screens;
    }
}
