package com.solvalor.barcelona.persistence.model;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A photo gallery: content whose body is its images.
 */
public class Gallery extends Content {

  /** The media among the body elements, with each inline gallery's images in its place. */
  @Override
  public List<MediaContentElement> getAllMedia() {
    final ImmutableList.Builder<MediaContentElement> media = ImmutableList.builder();
    for (final ContentElement element : getContentElements()) {
      // Text and other elements are skipped. An inline gallery is not a MediaContentElement, so it
      // needs its own branch.
      if (element instanceof MediaContentElement) {
        media.add((MediaContentElement) element);
      } else if (element instanceof GalleryContentElement) {
        // Its images are flattened in place, keeping body order.
        media.addAll(((GalleryContentElement) element).getAllMedia());
      }
    }
    return media.build();
  }
}
