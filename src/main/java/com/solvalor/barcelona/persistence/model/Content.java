package com.solvalor.barcelona.persistence.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.html.HtmlEscapers;
import com.mindsea.library.hybridwebview.NativeViewOrHtml;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A piece of content: its 13 values, any of which may be null (WebContent keeps only the id).
 * Subclasses write their model version after these values.
 */
public abstract class Content implements Externalizable {

  // Not final: readExternal fills them in after the no-arg constructor.
  private Optional<URI> uri;
  private Optional<DateTime> created;
  private Optional<DateTime> modified;
  private String id;
  private ImmutableList<Author> authors;
  private String title;
  private Optional<String> subtitle;
  private Optional<String> summary;
  private Optional<List<StoryTag>> tags;
  private Optional<List<StoryTag>> secondaryTags;
  private ImmutableList<Category> categories;
  private ImmutableList<ContentElement> elements;
  private Optional<FeaturedMedia> featuredMedia;

  /** For Externalizable only. */
  protected Content() {}

  /**
   * Any value may be null and is kept as given. Only categories and elements are copied.
   */
  protected Content(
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
    this.uri = uri;
    this.created = created;
    this.modified = modified;
    this.id = id;
    this.authors = authors;
    this.title = title;
    this.subtitle = subtitle;
    this.summary = summary;
    this.tags = tags;
    this.secondaryTags = secondaryTags;
    // Copied so that what is stored is serializable and compares by its items.
    this.categories = categories == null ? null : ImmutableList.copyOf(categories);
    // ImmutableList.copyOf refuses a null item with a NullPointerException. A null collection is
    // kept as null.
    this.elements = elements == null ? null : ImmutableList.copyOf(elements);
    this.featuredMedia = featuredMedia;
  }

  /**
   * The block above the elements of a body that is not a plain story (a SunshineGirl or a
   * Pointer): its summary as a paragraph, or nothing without one.
   */
  public static NativeViewOrHtml makeExcerptHybridWebViewInjectable(final Content content) {
    // The summary field itself may be null, as in WebContent, and not just absent. Both cases give
    // an empty block.
    if (content.summary == null || !content.summary.isPresent()) {
      return new NativeViewOrHtml("");
    }
    // The summary is HTML-escaped, so "a < b" becomes "a &lt; b" and its text cannot add markup.
    return new NativeViewOrHtml("<p class=\"summary\">" + HtmlEscapers.htmlEscaper().escape(content.summary.get()) + "</p>");
  }

  /** All media the media screens can show, in the order they show them. */
  public abstract List<MediaContentElement> getAllMedia();

  /**
   * This one order serves writeExternal, equals and hashCode, and readExternal must match it field
   * by field. Adding or moving a value changes the stream, so content stored earlier no longer
   * reads back.
   */
  private Object[] values() {
    return new Object[] {uri, created, modified, id, authors, title, subtitle, summary, tags, secondaryTags,
        categories, elements, featuredMedia};
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // A null value is written as null and read back as null.
    for (final Object value : values()) {
      out.writeObject(value);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Same order as values().
    uri = (Optional<URI>) in.readObject();
    created = (Optional<DateTime>) in.readObject();
    modified = (Optional<DateTime>) in.readObject();
    id = (String) in.readObject();
    authors = (ImmutableList<Author>) in.readObject();
    title = (String) in.readObject();
    subtitle = (Optional<String>) in.readObject();
    summary = (Optional<String>) in.readObject();
    tags = (Optional<List<StoryTag>>) in.readObject();
    secondaryTags = (Optional<List<StoryTag>>) in.readObject();
    categories = (ImmutableList<Category>) in.readObject();
    elements = (ImmutableList<ContentElement>) in.readObject();
    featuredMedia = (Optional<FeaturedMedia>) in.readObject();
  }

  @Override
  public boolean equals(Object o) {
    // The classes must match exactly, so two different subclasses with equal values are never
    // equal. The values are compared one by one with equals.
    return o != null && o.getClass() == getClass() && Arrays.equals(values(), ((Content) o).values());
  }

  @Override
  public int hashCode() {
    // Built from the same values() as equals, so equal contents always share a hash code.
    return Arrays.hashCode(values());
  }

  @Override
  public String toString() {
    // Null fields are left out, so a WebContent shows only its id. Absent Optionals are still
    // shown.
    return MoreObjects.toStringHelper(this).omitNullValues()
        .add("id", id).add("uri", uri).add("created", created).add("modified", modified).add("authors", authors)
        .add("title", title).add("subtitle", subtitle).add("summary", summary).add("tags", tags)
        .add("secondaryTags", secondaryTags).add("categories", categories).add("elements", elements)
        .add("featuredMedia", featuredMedia).toString();
  }

  public String getId() {
    return id;
  }

  public String getHeadline() {
    return title;
  }

  public Optional<URI> getOriginURL() {
    return uri;
  }

  /** The path of the origin URL, e.g. "/news/world/some-story". */
  public Optional<String> getOriginUrlPath() {
    // An opaque URI such as a mailto: link has no path, which gives absent.
    return uri.isPresent() ? Optional.fromNullable(uri.get().getPath()) : Optional.<String>absent();
  }

  /** When the content was created ("created_on"). */
  public Optional<DateTime> getPublishedOn() {
    return created;
  }

  public ImmutableList<Author> getAuthors() {
    return authors;
  }

  public Optional<List<StoryTag>> getTags() {
    return tags;
  }

  public Collection<Category> getCategories() {
    // Null when the content was built without categories.
    return categories;
  }

  public Iterable<ContentElement> getContentElements() {
    // Null when the content was built without elements.
    return elements;
  }

  public Optional<FeaturedMedia> getFeaturedMedia() {
    return featuredMedia;
  }
}
