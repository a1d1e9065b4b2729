/*
 * Names the typeface properties; get asks PropertyManager to build the Typeface from the fonts
 * entry with the same constant name.
 */
package com.solvalor.barcelona.propertyManager;

import android.graphics.Typeface;

public enum FontRef {
    F2_NAVBAR_TITLE,
    SUBSCRIPTION_NAVBAR_TITLE,
    MARKET_PROFILE_TAB_BAR_SELECTED,
    MARKET_PROFILE_TAB_BAR_NORMAL,
    WATCHLIST_TITLE,
    WATCHLIST_SIGNED_OUT_OVERVIEW,
    WATCHLIST_SIGNED_OUT_CTA,
    WATCHLIST_SIGNED_OUT_BUTTON_TITLE;

    public Typeface get() {
        return PropertyManager.sharedInstance().lookUpKey(this);
    }
}
