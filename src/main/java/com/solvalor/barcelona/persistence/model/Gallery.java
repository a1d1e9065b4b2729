package com.solvalor.barcelona.persistence.model;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A photo gallery: content whose body is its images.
 */
public class Gallery extends Content implements Externalizable {

  public static final long modelVersion = 1L;
  public static final long serialVersionUID = modelVersion + 299L;

  /** A default constructor is required for Externalizable */
  public Gallery() {}

  public Gallery(
      final Optional<URI> uri,
      final Optional<DateTime> created,
      final Optional<DateTime> modified,
      final String id,
      final ImmutableList<Author> authors,
      final String title,
      final Optional<String> subtitle,
      final Optional<String> summary,
      final Optional<List<StoryTag>> tags,
      final Optional<List<StoryTag>> secondaryTags,
      final Collection<Category> categories,
      final Collection<ContentElement> elements,
      final Optional<FeaturedMedia> featuredMedia) {
    super(uri, created, modified, id, authors, title, subtitle, summary, tags, secondaryTags,
        categories, elements, featuredMedia);
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeLong(modelVersion);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    Preconditions.checkState(in.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
  }

  /** The media among the body elements, with each inline gallery's images in its place. */
  @Override
  public List<MediaContentElement> getAllMedia() {
    final ImmutableList.Builder<MediaContentElement> media = ImmutableList.builder();
    if (getContentElements() != null) {
      for (final ContentElement element : getContentElements()) {
        if (element instanceof MediaContentElement) {
          media.add((MediaContentElement) element);
        } else if (element instanceof GalleryContentElement) {
          media.addAll(((GalleryContentElement) element).getAllMedia());
        }
      }
    }
    return media.build();
  }
}
