/*
 * Migrates user settings and removes old cache files left by the Pinta apps. `canUpgrade` compares
 * the version code stored by Pinta with Barcelona's first version. `upgrade()` enforces that
 * check, then copies the notification and font-size settings into Barcelona's shared preferences
 * before deleting matching cache files from the files directory. It returns no follow-up task.
 */
package com.solvalor.barcelona.upgrade;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.mindsea.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.PreferencesKeys;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

/**
 * This class handles migrating settings and cache files from the Pinta apps.
 */
public class PintaUpgrader implements Upgrader {
    private static final String PINTA_TOOLS_PREFS_NAME = "com.indusblue.leaderpost.SectionDispatcher.USER_PREFS_FILE";
    private static final String PINTA_LAST_FONT_SIZE_KEY = "com.indusblue.leaderpost.SectionDispatcher.UP_LAST_FONT_SIZE";
    private static final String PINTA_ARE_NOTIFICATIONS_ENABLED_KEY = "ARE_NOTIFICATIONS_ENABLED_KEY";

    private static final String PINTA_VERSION_PREFS_NAME = "com.indusblue.leaderpost.applicationPreferences";
    /**
     * The version key is the preferences file name plus ".versionCode", all stored in that same
     * file.
     */
    private static final String PINTA_VERSION_PREFS_VERSION_KEY = PINTA_VERSION_PREFS_NAME + ".versionCode";

    /**
     * Serves both as the upgrade threshold and as the default version, so a missing Pinta version
     * code makes `canUpgrade` false.
     */
    private static final int BARCELONA_FIRST_VERSION = 12000;
    private static final List<String> PINTA_APP_IDS = ImmutableList.of("com.indusblue.calgaryherald",
                                                                       "com.indusblue.edmontonjournal",
                                                                       "com.indusblue.leaderpost",
                                                                       "com.indusblue.montrealgazette",
                                                                       "com.solvalor.ottawacitizen.android2",
                                                                       "com.indusblue.starphoenix",
                                                                       "com.indusblue.theprovince",
                                                                       "com.indusblue.vancouversun",
                                                                       "com.indusblue.windsorstar");

    private final Context context;


    /**
     * Must be in leader post app and previous version of Pinta
     */
    public static boolean canUpgrade(Context context) {
        if (!PINTA_APP_IDS.contains("com.indusblue.leaderpost")) {
            return false;
        }
        // For example, a stored 11500 gives true, while a missing key reads as 12000 and gives
        // false.
        return getPreviousVersion(context) < BARCELONA_FIRST_VERSION;
    }

    /**
     * Pinta app stores its version code in a preference
     */
    private static int getPreviousVersion(Context context) {
        return context.getSharedPreferences(PINTA_VERSION_PREFS_NAME, Context.MODE_PRIVATE).getInt(PINTA_VERSION_PREFS_VERSION_KEY, BARCELONA_FIRST_VERSION);
    }


    public PintaUpgrader(Context context) {
        this.context = context;
    }

    @Override
    public Optional<Runnable> upgrade() {
        // Throws IllegalStateException when called without a prior successful `canUpgrade` check.
        Preconditions.checkState(canUpgrade(context), "Wrong upgrader: Can't upgrade");

        Log.d("Upgrade from Pinta app");
        migratePreferences();
        deleteFiles();

        // Nothing needs to run after this upgrade, unlike `BarcelonaUpgrader`, which returns an
        // analytics task.
        return Optional.absent();
    }

    private void migratePreferences() {
        // Read preferences from Pinta
        final SharedPreferences pintaPreferences = context.getSharedPreferences(PINTA_TOOLS_PREFS_NAME, Context.MODE_PRIVATE);

        // Write migrated preferences into Barcelona
        SharedPreferences.Editor barcelonaPreferencesEditor = BarcelonaApplication.getApplication().getBarcelonaSharedPreferences().edit();

        // Notifications
        boolean areNotificationsEnabled = pintaPreferences.getBoolean(PINTA_ARE_NOTIFICATIONS_ENABLED_KEY, true);
        // A missing Pinta value defaults to enabled, so breaking news stays on for users who never
        // changed it.
        Log.d("Migrate breaking news setting: Enabled = %s", areNotificationsEnabled);
        barcelonaPreferencesEditor.putBoolean(PreferencesKeys.getPreferencesKeyBreakingNews(), areNotificationsEnabled);

        // Font size
        String lastFontSize = pintaPreferences.getString(PINTA_LAST_FONT_SIZE_KEY, "");
        int lastFontSizeValue;
        Log.d("Migrate font size setting = %s", lastFontSize);
        // An unset font size leaves Barcelona's own font-size preference untouched instead of
        // writing a default.
        if (!Strings.isNullOrEmpty(lastFontSize)) {
            try {
                // The parsed number is stored unchanged with no range check; "16" becomes 16,
                // while "large" throws and nothing is written.
                lastFontSizeValue = Integer.parseInt(lastFontSize);
                barcelonaPreferencesEditor.putInt(PreferencesKeys.getPreferencesKeyFontSize(), lastFontSizeValue);
            } catch (NumberFormatException e) {
                // If a non integer was used for the values it will now use the Default
                Log.w("Unable to migrate non-numeric Pinta font size: %s", lastFontSize);
            }
        }
        // Both migrated values are committed together and written to disk asynchronously.
        barcelonaPreferencesEditor.apply();
    }

    private void deleteFiles() {
        Log.d("Delete old files from app files dir");

        final File[] cacheFiles = context.getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // `matches` must cover the whole name, so "c104_.cache" is deleted but
                // "c103_.cache" and "c104.cache" are not.
                return filename.equals("url.cache") || filename.matches("^c(101|102|104|105|108|109|111)_\\.cache$");
            }
        });

        for (File file : cacheFiles) {
            Log.d("Delete " + file);
            boolean success = false;
            try {
                // `delete` reports failure by returning false; the catch also covers runtime
                // exceptions it may throw, such as a denied permission.
                success = file.delete();
            } catch (Exception e) {
                Log.exception(e, "Deleting %s: %s", file, Throwables.getStackTraceAsString(e));
            }

            // A failed deletion is only logged and the loop moves on, so one stuck file never
            // stops the upgrade.
            if (!success) {
                Log.w("Couldn't delete " + file);
            }
        }
    }
}
