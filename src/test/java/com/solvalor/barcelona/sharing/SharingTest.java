/*
 * Checks the intents MediaSharingManager starts for sharing a story, sharing the app and sending
 * feedback, under an offline application whose package manager is first given a system chooser.
 * Each share starts an ACTION_CHOOSER intent wrapping the real intent in EXTRA_INTENT. For a
 * story, the chooser also carries a result sender; the test plays the system's part by sending the
 * chosen component through it. It then checks the broadcast that reaches the receiver and the
 * share event written to the analytics log.
 */
package com.solvalor.barcelona.sharing;

import static com.solvalor.barcelona.TestApplication.await;
import static com.solvalor.barcelona.TestApplication.logs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solvalor.barcelona.TestApplication;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.Story;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.Offline.class)
public class SharingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A device has a system chooser; Robolectric's package manager starts with none. */
    @Before
    public void installChooser() throws Exception {
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        // The filter matches ACTION_CHOOSER with the default category, the category that implicit
        // activity starts carry.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, filter);
    }

    /** The chooser last started, checked for its title; returns the intent it offers. */
    private Intent sharedIntent() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void storyShareOffersHeadlineAndUrlAndReportsTheChosenPackage() throws Exception {
        // The stored config carries a key and secret under "keys"; pending work is settled so
        // storing has finished before the share.
        await(AppConfig.store(AppConfig.fromJSON(new ObjectMapper().readTree("{\"keys\":{\"mparticle_key\":\"k1\",\"mparticle_secret\":\"s1\"}}"))));
        TestApplication.settle();
        Story story = Story.FROM_JSON_FACTORY.createFromJSON(new ObjectMapper().readTree("{\"_id\":\"S1\","
                + "\"type\":\"story\",\"title\":\"Tram line opens\",\"origin_url\":\"https://paper.test/news/s1\"}"));
        MediaSharingManager.getInstance().shareContent(app, story);

        // The chooser is read here instead of through sharedIntent because the test also needs its
        // result sender.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The subject is the app-name prefix followed by the story's title; the text is its
        // origin_url unchanged.
        assertEquals("Barcelona News: Tram line opens", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://paper.test/news/s1", shared.getStringExtra(Intent.EXTRA_TEXT));

        // The system fills the chosen component into the chooser's result sender, which reaches
        // the receiver; it reports the package to mParticle.
        IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // The fill-in intent carries the chosen component; no completion callback or handler is
        // given.
        sender.sendIntent(app, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.mail", "com.example.mail.Compose")), null, null);
        TestApplication.settle();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the one the sender delivered, still carrying the chosen component.
        ComponentName chosen = broadcasts.get(broadcasts.size() - 1).getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        assertEquals("com.example.mail", chosen.getPackageName());
        // The chosen component's package becomes the shareService value; the log text is passed as
        // the failure message so a mismatch shows what was logged.
        assertTrue(logs("mParticle").toString(), logs("mParticle").contains("event SocialMediaShare type=Other info={shareService=com.example.mail} flags={}"));
        // Because the receiver is not exported, it is reached through the chooser's sender rather
        // than by other apps' broadcasts.
        assertFalse(app.getPackageManager().getReceiverInfo(new ComponentName(app, ShareChooserReceiver.class),
                PackageManager.GET_META_DATA).exported);
    }

    @Test
    public void appShareAndFeedbackComeFromTheStrings() {
        MediaSharingManager.getInstance().shareApp(app);
        Intent shared = sharedIntent();
        // The app share uses the same chooser and title as a story share, with a fixed subject and
        // a store link as text.
        assertEquals("Check out the Barcelona News app", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.newsreader",
                shared.getStringExtra(Intent.EXTRA_TEXT));

        MediaSharingManager.getInstance().shareFeedback(app);
        Intent feedback = sharedIntent();
        // Feedback uses ACTION_SENDTO with a bare mailto: URI, which limits handlers to e-mail
        // apps, and puts the address in EXTRA_EMAIL.
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:", feedback.getDataString());
        assertArrayEquals(new String[] {"feedback@barcelona-news.example"}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Barcelona News app feedback", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("App Version: 12.0.63", feedback.getStringExtra(Intent.EXTRA_TEXT));
    }
}
