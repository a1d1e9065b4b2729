package com.solvalor.barcelona.activities.dynamic;

/**
 * Something, usually the hosting activity, that opens another presentation.
 */
public interface PresentationSourcePresenter {
    /**
     * Opens the presentation of the given source.
     */
    void present(PresentationSource source);
}
