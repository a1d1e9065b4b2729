/*
 * An immutable, serializable section name and path, both required to be non-null. Two categories
 * are equal only when both name and path match, and hashCode combines the same two fields so that
 * it agrees with equals.
 */
package com.solvalor.barcelona.persistence.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

public final class Category implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String name;
  /** The section path on the paper's site, e.g. "/news/world"; ad units are built from it. */
  private final String path;

  public Category(final String name, final String path) {
    // A null name or path throws NullPointerException immediately, so equals never sees null.
    this.name = Preconditions.checkNotNull(name);
    this.path = Preconditions.checkNotNull(path);
  }

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }

  @Override
  public boolean equals(Object o) {
    // Categories with the same name but the paths "/news/world" and "/world" are not equal.
    return o instanceof Category && name.equals(((Category) o).name) && path.equals(((Category) o).path);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, path);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("name", name).add("path", path).toString();
  }
}
