package com.solvalor.barcelona.util;

import android.content.SharedPreferences;

import com.google.common.base.Optional;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.PreferencesKeys;

/**
 * The reader's story font size.
 */
public class FontSizeChanger {
    /** The three sizes, stored as 0..2 under PreferencesKeys.getPreferencesKeyFontSize(). */
    public enum FontSize {
        SMALL(0, "font-small"),
        MEDIUM(1, "font-medium"),
        LARGE(2, "font-large");

        private final int integerSize;
        private final String cssClass;

        FontSize(int integerSize, String cssClass) {
            this.integerSize = integerSize;
            this.cssClass = cssClass;
        }

        public int getIntegerSize() {
            return integerSize;
        }

        public String getCssClass() {
            return cssClass;
        }

        /** The size stored as integerSize; absent for a value that is none of them. */
        public static Optional<FontSize> fromIntegerSize(int integerSize) {
            for (FontSize fontSize : values()) {
                if (fontSize.integerSize == integerSize) {
                    return Optional.of(fontSize);
                }
            }
            return Optional.absent();
        }
    }

    private static final String INLINE_FONT_VIEW_COUNT_KEY = "inline_font_view_count";

    /** The story page shows its inline font-size control until the reader has picked a size. */
    public static boolean shouldDisplayInlineFontViewer() {
        // Once any valid size is stored, the control is not shown again. The view count plays no
        // part in this decision.
        return !isFontSizeStored();
    }

    /** Counts one more showing of the inline font-size control. */
    public static void processInlineFontViews() {
        preferences().edit().putInt(INLINE_FONT_VIEW_COUNT_KEY, getInlineFontViewCount() + 1).apply();
    }

    /** How many times the inline font-size control has been shown. */
    public static int getInlineFontViewCount() {
        return preferences().getInt(INLINE_FONT_VIEW_COUNT_KEY, 0);
    }

    public static boolean isFontSizeStored() {
        return getStoredFontSize().isPresent();
    }

    public static Optional<FontSize> getStoredFontSize() {
        SharedPreferences preferences = preferences();
        // Checked first because getInt's default 0 would otherwise read as SMALL when nothing was
        // picked.
        if (!preferences.contains(PreferencesKeys.getPreferencesKeyFontSize())) {
            return Optional.absent();
        }
        // A stored value outside 0..2 gives absent, so the inline control shows again.
        return FontSize.fromIntegerSize(preferences.getInt(PreferencesKeys.getPreferencesKeyFontSize(), 0));
    }

    public static void storeFontSize(FontSize fontSize) {
        preferences().edit().putInt(PreferencesKeys.getPreferencesKeyFontSize(), fontSize.getIntegerSize()).apply();
    }

    private static SharedPreferences preferences() {
        return BarcelonaApplication.getApplication().getBarcelonaSharedPreferences();
    }
}
