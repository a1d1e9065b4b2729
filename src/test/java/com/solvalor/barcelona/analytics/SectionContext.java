package com.solvalor.barcelona.analytics;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

/**
 * A parent such as a section index would give; page views are logged only under one, and the
 * app's own contexts carry no index.
 */
public class SectionContext extends DelegatingNavigationContext {
    private final ImmutableList<String> components;

    public SectionContext(String... components) {
        // It has no parent, so it is the top of any chain it heads.
        super(Optional.<NavigationContext>absent());
        // A copy, so later writes to a passed array do not change the path.
        this.components = ImmutableList.copyOf(components);
    }

    @Override
    public boolean hasIndexContext() {
        return true;
    }

    @Override
    public Iterable<String> getSectionPathComponents() {
        return components;
    }
}
