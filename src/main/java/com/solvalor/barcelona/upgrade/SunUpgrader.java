/*
 * Migrates the font-size setting from a Sun app into Barcelona's preferences and removes Janrain
 * resources. `canUpgrade` looks up a fixed app id in the id-to-preferences map and checks the Sun
 * launcher activity's first-launch flag. `upgrade()` enforces that check, maps the Sun app's five
 * named font sizes onto Barcelona's three `FontSizeChanger` sizes, writes the result, then calls
 * the shared `JanrainWiper`. It returns no follow-up task.
 */
package com.solvalor.barcelona.upgrade;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.mindsea.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.PreferencesKeys;
import com.solvalor.barcelona.util.FontSizeChanger;

import java.util.Map;

public class SunUpgrader implements Upgrader {
    private static final String APP_PREFS_KEY_FONT_SIZE = "prefs_font_size";

    private static final String ACTIVITY_PREFS_KEY_FIRST_TIME_LAUNCH = "first_time_launch";

    /**
     * Maps each app id to the name of its shared-preferences file; `canUpgrade` and
     * `getAppPreferences` both look up the same fixed id.
     */
    private static final Map<String, String> SUN_APP_ID_TO_APP_PREFERENCES_NAME = ImmutableMap.of(
            "com.nurun.calgarysun", "cas.db",
            "com.nurun.edmontonsun", "eds.db",
            "com.nurun.ottawasun", "ots.db",
            "com.nurun.torontosun", "tos.db",
            "com.nurun.winnipegsun", "wps.db"
    );

    private final Context context;

    private static SharedPreferences getActivityPreferences(Context context) {
        // This separate preferences file holds only the first-launch flag read by `canUpgrade`.
        return context.getSharedPreferences("com.sunmedia.paywall.activity.MainLauncherActivity", Context.MODE_PRIVATE);
    }

    private static SharedPreferences getAppPreferences(Context context) {
        return context.getSharedPreferences(SUN_APP_ID_TO_APP_PREFERENCES_NAME.get("com.indusblue.leaderpost"), Context.MODE_PRIVATE);
    }


    public static boolean canUpgrade(Context context) {
        if (!SUN_APP_ID_TO_APP_PREFERENCES_NAME.containsKey("com.indusblue.leaderpost")) {
            return false;
        }

        // Only upgrade if the Sun app never recorded its first launch
        return !getActivityPreferences(context).getBoolean(ACTIVITY_PREFS_KEY_FIRST_TIME_LAUNCH, false);
    }

    public SunUpgrader(Context context) {
        this.context = context;
    }

    @Override
    public Optional<Runnable> upgrade() {
        // Throws IllegalStateException when called without a prior successful `canUpgrade` check.
        Preconditions.checkState(canUpgrade(context), "Wrong upgrader: Can't upgrade");

        Log.d("Upgrade from Sun app");
        migratePreferences();
        deleteJanrainResources();

        return Optional.absent();
    }

    private void migratePreferences() {
        // Copy settings to Barcelona prefs
        SharedPreferences sunPreferences = getAppPreferences(context);
        SharedPreferences.Editor barcelonaPreferencesEditor = BarcelonaApplication.getApplication().getBarcelonaSharedPreferences().edit();

        // An unset value defaults to "MEDIUM", so a missing setting still produces a stored size.
        String fontSize = sunPreferences.getString(APP_PREFS_KEY_FONT_SIZE, "MEDIUM");
        int fontSizeValue;
        // The two extreme sizes fold into the nearest available size: "XSMALL" becomes SMALL and
        // "XLARGE" becomes LARGE, while an unknown name such as "HUGE" falls to MEDIUM.
        switch (fontSize) {
            // Smallest
            case "SMALL":
            case "XSMALL":
                fontSizeValue = FontSizeChanger.FontSize.SMALL.getIntegerSize();
                break;
            // Medium
            case "MEDIUM":
                fontSizeValue = FontSizeChanger.FontSize.MEDIUM.getIntegerSize();
                break;
            // Largest
            case "LARGE":
            case "XLARGE":
                fontSizeValue = FontSizeChanger.FontSize.LARGE.getIntegerSize();
                break;
            // Medium
            default:
                fontSizeValue = FontSizeChanger.FontSize.MEDIUM.getIntegerSize();
                break;
        }
        Log.d("Migrate font size setting: %s => %d", fontSize, fontSizeValue);
        // A value is always written here, unlike the Pinta migration, which skips the key when no
        // size was stored.
        barcelonaPreferencesEditor.putInt(PreferencesKeys.getPreferencesKeyFontSize(), fontSizeValue);
        barcelonaPreferencesEditor.apply();
    }


    private void deleteJanrainResources() {
        // Uses the same Janrain cleanup as the `BarcelonaUpgrader` 12063 upgrade.
        JanrainWiper.deleteJanrainResource(context);
    }
}
