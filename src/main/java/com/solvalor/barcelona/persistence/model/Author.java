/*
 * An immutable, serializable author name that is never null, with equality and hash based on the
 * name alone, so two Author objects with the same name count as equal in sets and in list
 * comparisons.
 */
package com.solvalor.barcelona.persistence.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

public final class Author implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String name;

  public Author(final String name) {
    // A null name throws NullPointerException here, so equals and hashCode can rely on a non-null
    // name.
    this.name = Preconditions.checkNotNull(name);
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Author && name.equals(((Author) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("name", name).toString();
  }
}
