package com.solvalor.barcelona.mediaDetail;

import com.google.common.collect.ImmutableList;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.ContentElement;
import com.solvalor.barcelona.persistence.model.GalleryContentElement;
import com.solvalor.barcelona.persistence.model.ImageContentElement;
import com.solvalor.barcelona.persistence.model.MediaContentElement;

import java.util.List;

/**
 * All media of a stored story: its featured media (so indexes into {@link Content#getAllMedia()}
 * hold here too), then the images of its image and gallery elements in order.
 */
public class ContentMediaSource extends StoredContentMediaSource {
    private static final long serialVersionUID = 1L;

    public ContentMediaSource(String storyContentKey, String databaseCollection) {
        super(storyContentKey, databaseCollection);
    }

    /**
     * Featured media come first, so the indexes of getAllMedia stay valid here. After them come
     * the elements in document order: an image adds itself, a gallery adds all of its media, and
     * any other element adds nothing.
     */
    @Override
    List<MediaContentElement> mediaOf(Content content) {
        ImmutableList.Builder<MediaContentElement> media = ImmutableList.builder();
        media.addAll(content.getAllMedia());
        for (ContentElement element : content.getContentElements()) {
            if (element instanceof ImageContentElement) {
                media.add((ImageContentElement) element);
            } else if (element instanceof GalleryContentElement) {
                media.addAll(((GalleryContentElement) element).getAllMedia());
            }
        }
        return media.build();
    }
}
