/*
 * Forms a chain of navigation contexts in which each link answers from its parent whenever it has
 * nothing of its own, so subclasses override only the queries they can answer. At the root of a
 * chain, with no parent, both flags are false, the section path is empty and the three story
 * strings are empty.
 */
package com.solvalor.barcelona.analytics;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

/**
 * A context that answers what it does not know itself from its parent.
 */
public abstract class AbstractNavigationContext implements NavigationContext {
    /**
     * Absent marks the root of the chain; each default answer below walks up through it.
     */
    private final Optional<NavigationContext> parent;

    protected AbstractNavigationContext(Optional<NavigationContext> parent) {
        this.parent = parent;
    }

    @Override
    public boolean hasIndexContext() {
        return parent.isPresent() && parent.get().hasIndexContext();
    }

    @Override
    public Iterable<String> getSectionPathComponents() {
        return parent.isPresent() ? parent.get().getSectionPathComponents() : ImmutableList.<String>of();
    }

    @Override
    public boolean hasStoryContext() {
        return parent.isPresent() && parent.get().hasStoryContext();
    }

    @Override
    public String getStoryOriginUrlPath() {
        return parent.isPresent() ? parent.get().getStoryOriginUrlPath() : "";
    }

    @Override
    public String getStoryID() {
        return parent.isPresent() ? parent.get().getStoryID() : "";
    }

    @Override
    public String getStoryTitle() {
        return parent.isPresent() ? parent.get().getStoryTitle() : "";
    }
}
