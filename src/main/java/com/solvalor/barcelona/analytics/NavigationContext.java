package com.solvalor.barcelona.analytics;

import java.io.Serializable;

/**
 * Where the reader is in the app, passed from screen to screen for analytics.
 */
public interface NavigationContext extends Serializable {
    /**
     * Key for a parent context in fragment arguments or intent extras; the value must be
     * Serializable.
     */
    String INTENT_KEY_PARENT = "com.solvalor.barcelona.analytics.NavigationContext.parent";

    boolean hasIndexContext();

    Iterable<String> getSectionPathComponents();

    boolean hasStoryContext();

    String getStoryOriginUrlPath();

    String getStoryID();

    String getStoryTitle();
}
