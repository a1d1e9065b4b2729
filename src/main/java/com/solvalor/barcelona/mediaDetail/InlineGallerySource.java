/*
 * Resolves to the media of one gallery element, found by its index among the stored story's
 * content elements. The base class loads the story and passes the content to mediaOf. The index is
 * serialized with the source, so it must still point to a gallery when the load runs, or the
 * load's future fails with IllegalStateException.
 */
package com.solvalor.barcelona.mediaDetail;

import com.google.common.base.Preconditions;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.ContentElement;
import com.solvalor.barcelona.persistence.model.GalleryContentElement;
import com.solvalor.barcelona.persistence.model.MediaContentElement;

import java.util.List;

/**
 * The media of the gallery element at a position in a stored story's content elements.
 */
public class InlineGallerySource extends StoredContentMediaSource {
    private static final long serialVersionUID = 1L;

    /**
     * Zero-based index into getContentElements(). elementAt checks it against the number of
     * elements.
     */
    private final int contentPosition;

    public InlineGallerySource(String storyContentKey, String databaseCollection, int contentPosition) {
        super(storyContentKey, databaseCollection);
        this.contentPosition = contentPosition;
    }

    @Override
    List<MediaContentElement> mediaOf(Content content) {
        ContentElement element = elementAt(content, contentPosition);
        // instanceof is false for null, so a null element also fails this check.
        Preconditions.checkState(element instanceof GalleryContentElement, "Not a gallery at %s: %s", contentPosition, element);
        return ((GalleryContentElement) element).getAllMedia();
    }

    @Override
    public String toString() {
        return toStringHelper().add("contentPosition", contentPosition).toString();
    }
}
