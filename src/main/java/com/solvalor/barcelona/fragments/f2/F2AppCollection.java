package com.solvalor.barcelona.fragments.f2;

import java.util.List;

/**
 * What an {@link F2AppCollectionManager} loaded: one configuration per page (one or two tabs).
 */
public interface F2AppCollection {
    /**
     * At most two: getPositionForIndex throws for an index above 1.
     */
    List<F2WebFragmentConfiguration> getF2WebFragmentConfigurations();
}
