package com.solvalor.barcelona.util;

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
    }
}
