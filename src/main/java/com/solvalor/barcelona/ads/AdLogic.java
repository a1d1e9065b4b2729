package com.solvalor.barcelona.ads;

import java.util.Locale;

/**
 * Naming rules shared by ad units and analytics.
 */
public class AdLogic {
    private static final AdLogic instance = new AdLogic();

    public static AdLogic sharedInstance() {
        return instance;
    }

    /** Lower-cases a section name and joins its words with dashes, e.g. "Local News" gives "local-news". */
    public String canonicalize(String name) {
        // Locale.US keeps lower-casing the same on every device; a name made only of symbols gives
        // "".
        return name.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }
}
