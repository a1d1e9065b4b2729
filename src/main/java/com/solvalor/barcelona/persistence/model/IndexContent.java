/*
 * Turns one content JSON node into a caller-chosen type. getContentForNode reads the id, authors,
 * categories, body elements, featured media and tags, then passes them all to the factory's
 * construct. The class holds no state and cannot be instantiated.
 */
package com.solvalor.barcelona.persistence.model;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.solvalor.barcelona.persistence.IndexContentFactory;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.net.URI;
import java.util.List;

import org.joda.time.DateTime;

/** The parser shared by Story, Pointer and SunshineGirl. */
public final class IndexContent {

  private IndexContent() {}

  /**
   * Reads the content JSON; a missing "_id" or "title", or a value of the wrong kind, is refused
   * with IllegalArgumentException. Missing lists are empty, except tags, which are then absent.
   */
  public static <T> T getContentForNode(final DecoratedJsonNode node, final IndexContentFactory<T> factory) {
    // The id is read first, so a node without _id fails before any list is built.
    final String id = node.path("_id").asTextOrThrow();

    final ImmutableList.Builder<Author> authors = ImmutableList.builder();
    for (final DecoratedJsonNode author : node.path("authors").elements()) {
      authors.add(new Author(author.path("name").asTextOrThrow()));
    }
    final ImmutableList.Builder<Category> categories = ImmutableList.builder();
    for (final DecoratedJsonNode category : node.path("categories").elements()) {
      categories.add(new Category(category.path("name").asTextOrThrow(), category.path("path").asTextOrThrow()));
    }
    final ImmutableList.Builder<ContentElement> elements = ImmutableList.builder();
    for (final DecoratedJsonNode element : node.path("content_elements").elements()) {
      // Unknown element kinds come back absent and asSet drops them, so the body keeps the known
      // elements in order: text, unknown, image gives text, image.
      elements.addAll(ContentElement.fromNode(element).asSet());
    }

    final Optional<FeaturedMedia> featuredMedia;
    final DecoratedJsonNode featured = node.path("featured_media");
    // When featured_media is present but holds neither image nor video, the result is a
    // FeaturedMedia with both parts absent, not an absent Optional.
    if (featured.isPresent()) {
      final DecoratedJsonNode image = featured.path("image");
      final DecoratedJsonNode video = featured.path("video");
      featuredMedia = Optional.of(new FeaturedMedia(
          image.isPresent() ? Optional.of(ImageContentElement.parse(image)) : Optional.<ImageContentElement>absent(),
          video.isPresent() ? Optional.of(VideoContentElement.parse(video)) : Optional.<VideoContentElement>absent()));
    } else {
      featuredMedia = Optional.absent();
    }

    // Dates go through Joda's DateTime.parse and the origin through URI.create only when present;
    // malformed text throws from those calls instead of being dropped.
    return factory.construct(
        node.path("origin_url").asOptionalText().transform(URI::create),
        node.path("created_on").asOptionalText().transform(DateTime::parse),
        node.path("modified_on").asOptionalText().transform(DateTime::parse),
        id,
        authors.build(),
        node.path("title").asTextOrThrow(),
        node.path("subtitle").asOptionalText(),
        node.path("summary").asOptionalText(),
        tags(node.path("tags")),
        tags(node.path("secondary_tags")),
        categories.build(),
        elements.build(),
        featuredMedia);
  }

  private static Optional<List<StoryTag>> tags(final DecoratedJsonNode node) {
    // A missing tags field stays absent, which keeps it apart from a present empty array; an empty
    // array gives an empty list.
    if (!node.isPresent()) {
      return Optional.absent();
    }
    final ImmutableList.Builder<StoryTag> tags = ImmutableList.builder();
    for (final DecoratedJsonNode tag : node.elements()) {
      tags.add(new StoryTag(tag.path("name").asTextOrThrow(), tag.path("slug").asTextOrThrow()));
    }
    return Optional.<List<StoryTag>>of(tags.build());
  }
}
