/*
 * Checks the two upgraders. BarcelonaUpgrader is run again after the stored last-run version is
 * removed. It wipes the cached collections, keeps bookmarks and returns a task that logs an
 * analytics report. PintaUpgrader is given another app's preference files and cache files. It
 * carries over the notification and font-size settings and deletes only some of the cache files.
 */
package com.solvalor.barcelona.upgrade;

import static com.solvalor.barcelona.TestApplication.await;
import static com.solvalor.barcelona.TestApplication.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Optional;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.PreferencesKeys;
import com.solvalor.barcelona.persistence.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private final BarcelonaApplication app = BarcelonaApplication.getApplication();
    private final SharedPreferences prefs = app.getBarcelonaSharedPreferences();

    @Test
    public void freshStartWipesCachedCollectionsAndReportsTheDuration() throws Exception {
        // Application start has already run the upgrade, recording the version and logging
        // upgradeDuration.
        assertEquals(12063, prefs.getInt(PreferencesKeys.getPreferencesKeyLastRunVersion(), 0));
        assertTrue(logs("FirebaseAnalytics").toString().contains("upgradeDuration"));

        DatabaseManager db = DatabaseManager.sharedInstance();
        for (String collection : new String[] {"sections", "single_stories", "feed-list-news", "feed-search-tram", "bookmarks"}) {
            await(db.write(collection, "key", collection));
        }
        // Without a last-run version, the next upgrade runs as a fresh start.
        prefs.edit().remove(PreferencesKeys.getPreferencesKeyLastRunVersion()).commit();
        assertFalse(BarcelonaUpgrader.hasLastRunVersion(app));
        Optional<Runnable> task = new BarcelonaUpgrader(app).upgrade();

        for (String wiped : new String[] {"sections", "single_stories", "feed-list-news", "feed-search-tram"}) {
            assertEquals(null, await(db.read(wiped, "key")));
        }
        assertEquals("bookmarks", await(db.read("bookmarks", "key")));
        // The count is taken before the task runs, so get(reports) is the first entry the task
        // logs.
        int reports = logs("FirebaseAnalytics").size();
        task.get().run();
        assertTrue(logs("FirebaseAnalytics").get(reports).contains("toVersion=12063"));
    }

    @Test
    public void pintaInstallMigratesSettingsAndDeletesOnlyItsCacheFiles() throws Exception {
        // With this version code set, canUpgrade reports true below.
        app.getSharedPreferences("com.indusblue.leaderpost.applicationPreferences", Context.MODE_PRIVATE).edit()
                .putInt("com.indusblue.leaderpost.applicationPreferences.versionCode", 11000).commit();
        SharedPreferences pinta = app.getSharedPreferences("com.indusblue.leaderpost.SectionDispatcher.USER_PREFS_FILE", Context.MODE_PRIVATE);
        // The font size is stored as a string; the upgrader writes it as the int 2.
        pinta.edit().putBoolean("ARE_NOTIFICATIONS_ENABLED_KEY", false)
                .putString("com.indusblue.leaderpost.SectionDispatcher.UP_LAST_FONT_SIZE", "2").commit();
        File[] files = {new File(app.getFilesDir(), "url.cache"), new File(app.getFilesDir(), "c101_.cache"),
                new File(app.getFilesDir(), "c103_.cache"), new File(app.getFilesDir(), "notes.txt")};
        for (File file : files) {
            assertTrue(file.createNewFile());
        }
        assertTrue(PintaUpgrader.canUpgrade(app));
        new PintaUpgrader(app).upgrade();

        assertFalse(prefs.getBoolean(PreferencesKeys.getPreferencesKeyBreakingNews(), true));
        assertEquals(2, prefs.getInt(PreferencesKeys.getPreferencesKeyFontSize(), -1));
        // url.cache and c101_.cache are deleted, while c103_.cache and notes.txt are left in
        // place.
        assertFalse(files[0].exists());
        assertFalse(files[1].exists());
        assertTrue(files[2].exists());
        assertTrue(files[3].exists());

        pinta.edit().putString("com.indusblue.leaderpost.SectionDispatcher.UP_LAST_FONT_SIZE", "big").commit();
        // A font size that is not a number leaves the migrated 2 in place, and the upgrade does
        // not fail.
        new PintaUpgrader(app).upgrade();
        assertEquals(2, prefs.getInt(PreferencesKeys.getPreferencesKeyFontSize(), -1));
    }
}
