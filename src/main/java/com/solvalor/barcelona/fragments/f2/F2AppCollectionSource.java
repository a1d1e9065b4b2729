package com.solvalor.barcelona.fragments.f2;

import java.io.Serializable;

/**
 * Describes a collection of F2 pages; it travels in fragment arguments, and each fragment makes
 * its own manager from it.
 */
public interface F2AppCollectionSource extends Serializable {
    /**
     * Managers hold loaded state, so each fragment takes its own instead of sharing one.
     */
    F2AppCollectionManager newManager();
}
