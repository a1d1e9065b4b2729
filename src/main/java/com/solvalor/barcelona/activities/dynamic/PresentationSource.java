package com.solvalor.barcelona.activities.dynamic;

import android.content.Context;

import java.io.Serializable;

/**
 * What a {@link com.solvalor.barcelona.activities.DynamicPresentationActivity} shows; travels in
 * its intent.
 */
public interface PresentationSource extends Serializable {
    /**
     * Makes the manager that decides what one activity shows.
     */
    PresentationManager newPresentationManager(Context context);
}
