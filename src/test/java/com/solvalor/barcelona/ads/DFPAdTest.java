/*
 * Tests the ad wrapper under Robolectric with the offline test application. It covers when
 * impressions are counted, how a loaded ad refuses a plain load but accepts a reload, and how a
 * content ad builds its unit id and targeting from the stored config and a story. A load finishes
 * only when the main looper is idled, so each test calls idle() between starting a load and
 * checking its state.
 */
package com.solvalor.barcelona.ads;

import static com.solvalor.barcelona.TestApplication.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.common.collect.ImmutableMap;
import com.solvalor.barcelona.TestApplication;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.Story;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.Offline.class)
public class DFPAdTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Runs the tasks waiting on the paused main looper. The tests show that isLoaded only turns
     * true after this call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void impressionAskedForWhileLoadingIsRecordedOnceOnLoad() {
        DFPAd ad = new DFPAd("/1/unit", null, true, AdSize.BANNER);
        ad.loadAd();
        // The impression is asked for before the load finishes, so it is held back instead of
        // counted, and the count stays 0 until the looper runs.
        ad.recordImpression();
        assertEquals(0, ad.getAdView().getManualImpressionCount());

        idle();
        assertTrue(ad.isLoaded());
        assertEquals(1, ad.getAdView().getManualImpressionCount());
        // A second drain must not replay the held impression, so the count stays at 1.
        idle();
        assertEquals(1, ad.getAdView().getManualImpressionCount());
    }

    @Test
    public void loadedAdRefusesLoadButReloadsIfNecessary() {
        DFPAd ad = new DFPAd("/1/unit", null, false);
        ad.loadAd();
        idle();
        PublisherAdRequest first = ad.getAdView().getLastAdRequest();
        // Once an ad has loaded, a plain loadAd throws. reloadIfNecessary is the way to get a
        // fresh request.
        assertThrows(RuntimeException.class, ad::loadAd);

        // The reload puts the ad back into loading, clears loaded and sends a new request object.
        // It only counts as loaded again after the next idle.
        ad.reloadIfNecessary();
        assertTrue(ad.isLoading());
        assertFalse(ad.isLoaded());
        assertNotSame(first, ad.getAdView().getLastAdRequest());
        idle();
        assertTrue(ad.isLoaded());
    }

    @Test
    public void contentAdUnitComesFromConfigPrefixAndCategoryPath() throws Exception {
        // The stored ad unit prefix is joined with the first category path of the story.
        await(AppConfig.store(AppConfig.fromJSON(MAPPER.readTree("{\"ads\":{\"ad_unit_prefix\":\"/1234/barcelona/\"}}"))));
        Story story = Story.FROM_JSON_FACTORY.createFromJSON(MAPPER.readTree("{\"_id\":\"S7\",\"type\":\"story\","
                + "\"title\":\"T\",\"categories\":[{\"name\":\"Local\",\"path\":\"/News/Local News\"},"
                + "{\"name\":\"Other\",\"path\":\"/other\"}]}"));

        DFPAd ad = DFPAdGenerator.getContentAd(story, 2, 3, false);
        // The prefix "/1234/barcelona/" plus the first path "/News/Local News" comes out
        // lowercased, without its leading slash and with the space hyphenated: "news/local-news".
        // The second category plays no part.
        assertEquals("/1234/barcelona/news/local-news", ad.getAdUnitId());
        assertEquals(2, ad.getAdPosition());
        ad.loadAd();
        // Each targeting value is a one-element list of strings: the story id, plus the position 2
        // and count 3 given to getContentAd, written as text.
        assertEquals(ImmutableMap.of("storyId", Collections.singletonList("S7"), "pos", Collections.singletonList("2"),
                "adCount", Collections.singletonList("3")), ad.getAdView().getLastAdRequest().getCustomTargeting());
    }
}
