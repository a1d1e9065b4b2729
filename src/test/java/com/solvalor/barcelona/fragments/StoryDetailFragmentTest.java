/*
 * Drives DynamicPresentationActivity with URL presentation sources and checks where each URL ends
 * up. Story URLs on the paper's site load story HTML into the story fragment's web view. A URL on
 * another host goes to the web page fragment, which loads it directly. The second test checks,
 * through the captured mParticle log, that a story logs one screen view and one article event on
 * each resume. present builds and sets up the activity from its intent. storyPage waits until the
 * web view has received HTML, because the story loads asynchronously.
 */
package com.solvalor.barcelona.fragments;

import static com.solvalor.barcelona.TestApplication.await;
import static com.solvalor.barcelona.TestApplication.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.mindsea.library.hybridwebview.HybridWebView;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.TestApplication;
import com.solvalor.barcelona.activities.DynamicPresentationActivity;
import com.solvalor.barcelona.activities.dynamic.URLPresentationSource;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.analytics.SectionContext;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StoryDetailFragmentTest {
    /**
     * setup takes the activity through create, start and resume. The optional parent is passed
     * into the source as the navigation context.
     */
    private static ActivityController<DynamicPresentationActivity> present(String url, Optional<NavigationContext> parent) {
        return Robolectric.buildActivity(DynamicPresentationActivity.class, DynamicPresentationActivity.newIntent(
                RuntimeEnvironment.getApplication(), new URLPresentationSource(url, parent))).setup();
    }

    /** The page that the story fragment loads into its web view, once it has loaded. */
    private static String storyPage(DynamicPresentationActivity activity) throws Exception {
        // Fails at once if the URL was not routed to the story fragment, before any waiting
        // starts.
        assertTrue(activity.getFragmentManager().findFragmentByTag(StoryDetailFragment.TAG) instanceof StoryDetailFragment);
        HybridWebView webView = activity.findViewById(R.id.fragment_story_detail_hybrid_web_view);
        // Blocks until loadDataWithBaseURL has been called on the shadowed web view, since the
        // story arrives asynchronously.
        TestApplication.waitUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aPaperSiteStoryLinkShowsTheStoryAndOtherLinksTheWebPage() throws Exception {
        String page = storyPage(present("https://www.barcelona-news.example/news/local/city-council-approves-new-tram-line",
                Optional.<NavigationContext>absent()).get());
        assertTrue(page, page.contains("The city council approved the new tram line late on Wednesday"));
        // The body paragraphs reach the web view as HTML markup, not plain text.
        assertTrue(page, page.contains("<p>Work is due to start next spring."));

        // A linked story without featured media shows, and its page views do not throw.
        File content = Files.createTempDirectory("content").toFile();
        // A throwaway content directory reuses the stub config and adds a single story with only a
        // text element, so the story has no featured media.
        Files.copy(new File("stubs/content/config.json").toPath(), new File(content, "config.json").toPath());
        new File(content, "stories").mkdir();
        Files.write(new File(content, "stories/2002.json").toPath(), ("{\"_id\":\"2002\",\"type\":\"story\",\"origin_url\":"
                + "\"https://www.barcelona-news.example/news/weather/rain-expected\",\"title\":\"Rain expected all weekend\","
                + "\"content_elements\":[{\"type\":\"text\",\"html\":\"<p>It will rain.</p>\"}]}").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server pick a free port, and its base URL is read back afterwards.
        ContentServer rainServer = ContentServer.start(content, 0);
        // The system property points the API client at this server, so the next presentation loads
        // the story written above.
        System.setProperty(APIManager.BASE_URL_PROPERTY, rainServer.getBaseUrl());
        ActivityController<DynamicPresentationActivity> rain = present(
                "https://www.barcelona-news.example/news/weather/rain-expected", Optional.<NavigationContext>absent());
        page = storyPage(rain.get());
        assertTrue(page, page.contains("<p>It will rain.</p>"));
        // Pausing and resuming logs another page view, which is the step that must not throw for a
        // story without featured media.
        rain.pause().resume();
        rainServer.stop();

        // A URL on another host is not a story, so no story fragment is created.
        DynamicPresentationActivity web = present("https://markets.example.org/quotes", Optional.<NavigationContext>absent()).get();
        // Idling lets the fragment transaction and the web view load run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(web.getFragmentManager().findFragmentByTag(StoryDetailFragment.TAG));
        HybridWebView webView = web.findViewById(R.id.fragment_web_page_hybrid_web_view);
        // The web page fragment loads the URL unchanged, not as HTML data.
        assertEquals("https://markets.example.org/quotes", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void logsOnePageViewPerResumeWithTheStorysDate() throws Exception {
        // Stored first, so that mParticle has started before the story loads.
        await(AppConfig.store(AppConfig.fromJSON(new ObjectMapper().readTree(new File("stubs/content/config.json")))));
        // Lets mParticle start from the stored config before the activity is built.
        TestApplication.settle();
        ActivityController<DynamicPresentationActivity> controller = present(
                "https://www.barcelona-news.example/business/markets/1002", Optional.<NavigationContext>of(new SectionContext("Business", "Markets")));
        assertTrue(storyPage(controller.get()).contains("</p>"));
        // The HTML has arrived at this point. settle lets the page-view logging that follows it
        // finish.
        TestApplication.settle();
        assertEquals(1, logged("screen Screen View").size());
        List<String> articles = logged("event View Article");
        assertEquals(1, articles.size());
        assertTrue(articles.get(0), articles.get(0).contains("Publish Date=2024-03-14T12:00:00.000Z"));
        // The publish date must be the plain value, not the text form of an Optional wrapping it.
        assertFalse(articles.get(0), articles.get(0).contains("Optional"));

        // Each resume logs one more screen view and one more article event, so both counts go from
        // 1 to 2.
        controller.pause().resume();
        assertEquals(2, logged("screen Screen View").size());
        assertEquals(2, logged("event View Article").size());
    }

    /**
     * Picks out the captured mParticle messages whose text starts with the given event kind.
     */
    private static List<String> logged(String prefix) {
        return logs("mParticle").stream().filter(message -> message.startsWith(prefix)).collect(Collectors.toList());
    }
}
