package com.solvalor.barcelona.upgrade;

import com.google.common.base.Optional;

/**
 * One migration step; the returned task, if any, runs once analytics is initialised.
 */
public interface Upgrader {
    /**
     * Absent when the step needs nothing once analytics is initialised.
     */
    Optional<Runnable> upgrade();
}
