/*
 * Names the font size properties, matching FontRef's constants; get reads the float from
 * PropertyManager's fontSizes entry.
 */
package com.solvalor.barcelona.propertyManager;

public enum FontSizeRef {
    F2_NAVBAR_TITLE,
    SUBSCRIPTION_NAVBAR_TITLE,
    MARKET_PROFILE_TAB_BAR_SELECTED,
    MARKET_PROFILE_TAB_BAR_NORMAL,
    WATCHLIST_TITLE,
    WATCHLIST_SIGNED_OUT_OVERVIEW,
    WATCHLIST_SIGNED_OUT_CTA,
    WATCHLIST_SIGNED_OUT_BUTTON_TITLE;

    public Float get() {
        return PropertyManager.sharedInstance().lookUpKey(this);
    }
}
