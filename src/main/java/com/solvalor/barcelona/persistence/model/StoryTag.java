/*
 * Holds a story tag's name and slug, as IndexContent reads them from tags and secondary_tags. Both
 * are required non-null, and two tags are equal when both fields match, so a tag can serve as a
 * map key or set member.
 */
package com.solvalor.barcelona.persistence.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

public final class StoryTag implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String name;
  private final String slug;

  public StoryTag(final String name, final String slug) {
    this.name = Preconditions.checkNotNull(name);
    this.slug = Preconditions.checkNotNull(slug);
  }

  public String getName() {
    return name;
  }

  public String getSlug() {
    return slug;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof StoryTag && name.equals(((StoryTag) o).name) && slug.equals(((StoryTag) o).slug);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, slug);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("name", name).add("slug", slug).toString();
  }
}
