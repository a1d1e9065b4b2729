/*
 * Pairs an optional lead image with an optional lead video for a story. IndexContent builds it
 * from featured_media, and getAllMedia puts the two into one list for the media screens. Both
 * parts are non-null Optionals, so either, both or neither may be absent.
 */
package com.solvalor.barcelona.persistence.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

/** The lead image and/or video of a story. */
public final class FeaturedMedia implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Optional<ImageContentElement> image;
  private final Optional<VideoContentElement> video;

  public FeaturedMedia(final Optional<ImageContentElement> image, final Optional<VideoContentElement> video) {
    this.image = Preconditions.checkNotNull(image);
    this.video = Preconditions.checkNotNull(video);
  }

  public Optional<ImageContentElement> getImage() {
    return image;
  }

  public Optional<VideoContentElement> getVideo() {
    return video;
  }

  /** The image, then the video, of those present. */
  public List<MediaContentElement> getAllMedia() {
    final ImmutableList.Builder<MediaContentElement> media = ImmutableList.builder();
    // asSet yields zero or one item, so an absent part adds nothing; with only a video, the list
    // holds just that video.
    media.addAll(image.asSet());
    media.addAll(video.asSet());
    return media.build();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FeaturedMedia && image.equals(((FeaturedMedia) o).image) && video.equals(((FeaturedMedia) o).video);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(image, video);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("image", image).add("video", video).toString();
  }
}
