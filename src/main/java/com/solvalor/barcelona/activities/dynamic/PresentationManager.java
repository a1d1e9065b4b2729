package com.solvalor.barcelona.activities.dynamic;

import com.solvalor.barcelona.activities.DynamicPresentationActivity;

/**
 * Decides what a {@link DynamicPresentationActivity} shows, for as long as the activity lives.
 */
public interface PresentationManager {
    /** Called once the activity's views exist. */
    void attach(DynamicPresentationActivity activity);

    /** Called when the activity is destroyed. */
    void cleanUp();
}
