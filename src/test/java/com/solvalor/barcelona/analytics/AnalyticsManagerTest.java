/*
 * Checks that the analytics manager starts mParticle only once a stored config holds its key, and
 * that a story page view is logged only under a parent context that reports an index. storeConfig
 * awaits the config store and then settles the test application, so anything set off by the new
 * config has run before the assertions. logs("mParticle") returns the messages recorded for that
 * tag. The tests compare its size before and after a call to isolate the entries that call added.
 */
package com.solvalor.barcelona.analytics;

import static com.solvalor.barcelona.TestApplication.await;
import static com.solvalor.barcelona.TestApplication.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.mparticle.MParticle;
import com.solvalor.barcelona.TestApplication;
import com.solvalor.barcelona.persistence.model.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.Offline.class)
public class AnalyticsManagerTest {
    /**
     * The store is awaited first, and settle then lets work queued in response to the new config
     * finish before MParticle is checked.
     */
    private static void storeConfig(String json) throws Exception {
        await(AppConfig.store(AppConfig.fromJSON(new ObjectMapper().readTree(json))));
        TestApplication.settle();
    }

    @Test
    public void startsMParticleFromTheStoredConfigOnceItHasTheKey() throws Exception {
        storeConfig("{\"keys\":{\"other\":\"x\"}}");
        // A config without the mParticle key leaves it unstarted, so getInstance is still null.
        assertNull(MParticle.getInstance());

        // Storing again with both key and secret starts it. The start log line records the key and
        // secret it was given.
        storeConfig("{\"keys\":{\"mparticle_key\":\"k1\",\"mparticle_secret\":\"s1\"}}");
        assertNotNull(MParticle.getInstance());
        String log = logs("mParticle").toString();
        assertTrue(log, log.contains("start key=k1 secret=s1"));
        assertTrue(log, log.contains("server=pm-barcelona"));
        assertTrue(log, log.contains("postmedia Division=broadsheet"));
    }

    @Test
    public void storyPageViewLogsScreenAndArticleOnlyUnderAnIndex() throws Exception {
        storeConfig("{\"keys\":{\"mparticle_key\":\"k1\",\"mparticle_secret\":\"s1\"}}");
        int before = logs("mParticle").size();
        // The parent is a delegating context with no parent of its own, so there is no index and
        // the call logs nothing.
        AnalyticsManager.getInstance().logPageView(
                new StoryNavigationContext(Optional.<NavigationContext>of(new DelegatingNavigationContext(
                        Optional.<NavigationContext>absent())), "1001", "Tram", "/news/tram"), EventContentType.Story);
        assertEquals(before, logs("mParticle").size());

        Map<String, String> labels = ImmutableMap.of("storyDate", "2024-03-14T09:30:00.000Z");
        // SectionContext reports an index. Its components appear lowercased and hyphenated in the
        // sub-section attribute, so "News", "Local News", "City" gives "news/local-news/city".
        AnalyticsManager.getInstance().logPageView(new StoryNavigationContext(
                Optional.<NavigationContext>of(new SectionContext("News", "Local News", "City", "Extra")), "1001", "Tram", "/news/tram"),
                EventContentType.Story, Optional.of(labels));
        List<String> logged = logs("mParticle").subList(before, logs("mParticle").size());
        // One call under an index adds exactly two entries: a screen view first, then a View
        // Article event that carries the storyDate label as its publish date.
        assertEquals(2, logged.size());
        assertTrue(logged.get(0), logged.get(0).startsWith("screen Screen View"));
        assertTrue(logged.get(0), logged.get(0).contains("Page Name=/news/tram"));
        assertTrue(logged.get(0), logged.get(0).contains("All Sub Sections=news/local-news/city,"));
        assertTrue(logged.get(0), logged.get(0).contains("Content ID=1001"));
        assertTrue(logged.get(0), logged.get(0).contains("Page Type=story"));
        assertTrue(logged.get(1), logged.get(1).startsWith("event View Article"));
        assertTrue(logged.get(1), logged.get(1).contains("Publish Date=2024-03-14T09:30:00.000Z"));
    }
}
