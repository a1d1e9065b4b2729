/*
 * Declares the callback through which a parser hands the parsed fields of one content item to a
 * concrete class. construct takes the values in the same order as Content's protected constructor,
 * so an implementation can forward them unchanged.
 */
package com.solvalor.barcelona.persistence;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.solvalor.barcelona.persistence.model.Author;
import com.solvalor.barcelona.persistence.model.Category;
import com.solvalor.barcelona.persistence.model.ContentElement;
import com.solvalor.barcelona.persistence.model.FeaturedMedia;
import com.solvalor.barcelona.persistence.model.StoryTag;

import java.net.URI;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

/** Lets the shared parser (IndexContent) build the concrete content class from the parsed values. */
public interface IndexContentFactory<T> {
  /**
   * Optional parameters hold values the JSON may lack, while id and title are plain values.
   * categories and elements may be any collections, and Content copies them into immutable lists.
   */
  T construct(
      Optional<URI> uri,
      Optional<DateTime> created,
      Optional<DateTime> modified,
      String id,
      ImmutableList<Author> authors,
      String title,
      Optional<String> subtitle,
      Optional<String> summary,
      Optional<List<StoryTag>> tags,
      Optional<List<StoryTag>> secondaryTags,
      Collection<Category> categories,
      Collection<ContentElement> elements,
      Optional<FeaturedMedia> featuredMedia);
}
