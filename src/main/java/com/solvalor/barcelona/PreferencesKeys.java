/*
 * Supplies the fixed key strings for the app's shared preferences; BarcelonaApplication stores the
 * last-run version under one of them.
 */
package com.solvalor.barcelona;

public class PreferencesKeys {
    public static String getPreferencesKeyFontSize() {
        return "font_size";
    }

    public static String getPreferencesKeyLastRunVersion() {
        return "last_run_version";
    }

    public static String getPreferencesKeyBreakingNews() {
        return "breaking_news";
    }
}
