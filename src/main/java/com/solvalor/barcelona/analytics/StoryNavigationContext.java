/*
 * Marks a story screen in a navigation chain: story ID, title and origin path come from its own
 * fields, while index context and section path still come from its parent.
 */
package com.solvalor.barcelona.analytics;

import com.google.common.base.Optional;

/**
 * The context of a story screen.
 */
public class StoryNavigationContext extends AbstractNavigationContext {
    private final String contentId;
    private final String headline;
    private final String originUrlPath;

    public StoryNavigationContext(Optional<NavigationContext> parent, String contentId, String headline, String originUrlPath) {
        super(parent);
        this.contentId = contentId;
        this.headline = headline;
        this.originUrlPath = originUrlPath;
    }

    /**
     * True whatever the parent says, so a story screen always counts as story context.
     */
    @Override
    public boolean hasStoryContext() {
        return true;
    }

    @Override
    public String getStoryOriginUrlPath() {
        return originUrlPath;
    }

    @Override
    public String getStoryID() {
        return contentId;
    }

    @Override
    public String getStoryTitle() {
        return headline;
    }
}
