/*
 * Resolves to one image element, found by its index among the stored story's content elements. The
 * base class loads the story and hands it to mediaOf. If the index no longer points to an image in
 * the stored story, the load's future fails with IllegalStateException.
 */
package com.solvalor.barcelona.mediaDetail;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.ContentElement;
import com.solvalor.barcelona.persistence.model.ImageContentElement;
import com.solvalor.barcelona.persistence.model.MediaContentElement;

import java.util.List;

/**
 * The single image element at a position in a stored story's content elements.
 */
public class InlineImageSource extends StoredContentMediaSource {
    private static final long serialVersionUID = 1L;

    /**
     * Zero-based index into getContentElements(). elementAt checks it against the number of
     * elements before the type check runs.
     */
    private final int contentPosition;

    public InlineImageSource(String storyContentKey, String databaseCollection, int contentPosition) {
        super(storyContentKey, databaseCollection);
        this.contentPosition = contentPosition;
    }

    @Override
    List<MediaContentElement> mediaOf(Content content) {
        ContentElement element = elementAt(content, contentPosition);
        Preconditions.checkState(element instanceof ImageContentElement, "Not an image at %s: %s", contentPosition, element);
        // A one-element list, so the media screens get only this image, at index 0.
        return ImmutableList.<MediaContentElement>of((ImageContentElement) element);
    }

    @Override
    public String toString() {
        return toStringHelper().add("contentPosition", contentPosition).toString();
    }
}
