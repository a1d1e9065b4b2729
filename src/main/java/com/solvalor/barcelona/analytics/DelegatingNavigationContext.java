package com.solvalor.barcelona.analytics;

import com.google.common.base.Optional;

/**
 * A context that adds nothing to its parent.
 */
public class DelegatingNavigationContext extends AbstractNavigationContext {
    /**
     * Every answer comes from the parent, or is false, empty or "" with none.
     */
    public DelegatingNavigationContext(Optional<NavigationContext> parent) {
        super(parent);
    }
}
