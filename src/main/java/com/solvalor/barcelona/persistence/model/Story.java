/*
 * Models content whose JSON "type" is "story" as a final Content subclass that adds no state.
 * FROM_JSON_FACTORY checks the node with canParse, decorates it, and calls
 * IndexContent.getContentForNode with the private StoryFactory so that a Story is built from the
 * node. Externalizable serialization writes the inherited fields and then a model version, and
 * reading checks that version after restoring those fields.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.solvalor.barcelona.persistence.AbstractFromJSONFactory;
import com.solvalor.barcelona.persistence.FromJSONFactory;
import com.solvalor.barcelona.persistence.IndexContentFactory;
import com.solvalor.barcelona.persistence.StoryDetailContent;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Wrapper of a {@link Content} entity that implements {@link Externalizable}
 *
 */
public final class Story extends Content implements StoryDetailContent, Externalizable {

  /**
   * Appended to every serialized Story. Readers refuse streams carrying a larger value, so
   * increase it only when the stored layout changes.
   */
  public static final long modelVersion = 1L;
  /**
   * 1 + 299 gives 300. The value moves whenever modelVersion does.
   */
  public static final long serialVersionUID = modelVersion + 299L;
  
  /**
   * Stateless and shared by all calls to FROM_JSON_FACTORY.
   */
  private static IndexContentFactory<Story> storyFactory = new StoryFactory();
  
  public static boolean canParse(JsonNode node) {
    // A missing or null "type" reads as an empty string through asText(""), so it yields false
    // rather than an exception. Only the exact lowercase "story" matches.
    return node.path("type").asText("").equals("story");
  }

  /** A default constructor is required for Externalizable */
  public Story() {}

  public Story(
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
    // Must stay after super.writeExternal, because readExternal consumes the inherited fields
    // first and then this long.
    out.writeLong(modelVersion);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    // Passes for stored versions up to 1. A value of 2 throws IllegalStateException once the
    // inherited fields are already read.
    Preconditions.checkState(in.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
  }
  
  @Override
  public String toString() {
    return super.toString();
  }
  
  @Override
  public boolean equals(Object o) {
    // Story declares no instance fields, so equality and hashing are exactly Content's.
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
  
  @Override
  public List<MediaContentElement> getAllMedia() {
    // Empty when there is no featured media, and empty again if the featured media reports a null
    // list, so the result is never null.
    return getFeaturedMedia()
        .transform(new Function<FeaturedMedia, List<MediaContentElement>>() {
          @Override
          public List<MediaContentElement> apply(FeaturedMedia featuredMedia) {
            return MoreObjects.firstNonNull(featuredMedia.getAllMedia(), ImmutableList.<MediaContentElement>of());
          }
        }).or(ImmutableList.<MediaContentElement>of());
  }

  @Override
  public Content getContent() {
    // Satisfies StoryDetailContent by returning the object itself rather than a separate Content.
    return this;
  }
  
  private static class StoryFactory implements IndexContentFactory<Story> {
    @Override
    public Story construct(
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
        Optional<FeaturedMedia> featuredMedia) {
      return new Story(uri, created, modified, id, authors, title, subtitle, summary, tags, 
          secondaryTags, categories, elements, featuredMedia);
    }
  }
  
  public static final FromJSONFactory<Story> FROM_JSON_FACTORY = 
      new AbstractFromJSONFactory<Story>() {
        
        @Override
        public Story createFromJSON(final JsonNode node) {
          // Throws IllegalArgumentException for any node that canParse rejects, so a node of
          // another type never reaches getContentForNode.
          Preconditions.checkArgument(canParse(node));
          return IndexContent.getContentForNode(DecoratedJsonNode.decorate(node), storyFactory);
        }
      };
}
