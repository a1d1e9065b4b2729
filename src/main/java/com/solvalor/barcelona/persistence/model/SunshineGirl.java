/*
 * Models content whose JSON "type" is "sunshinegirl" as a Content subclass with no fields of its
 * own. FROM_JSON_FACTORY checks the type, wraps the node with DecoratedJsonNode.decorate, and
 * hands it together with the private SunshineGirlFactory to IndexContent.getContentForNode, which
 * uses that factory to produce the instance. Externalizable support writes the inherited fields
 * followed by a model version, and on reading it rejects versions newer than its own.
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
 * A {@link SunshineGirl}. A loose collection of {@link ContentElement}(s) providing the
 * fields required by story details model. This is an externalizable implementation.
 */
public class SunshineGirl extends Content implements StoryDetailContent, Externalizable {

  /**
   * Stored after the inherited fields in each serialized form. A stream whose stored value exceeds
   * this one is refused on read.
   */
  public static final long modelVersion = 1L;
  /**
   * Equals 300 with modelVersion at 1, and changes along with it.
   */
  public static final long serialVersionUID = modelVersion + 299L;

  /**
   * A single stateless factory, reused for every parse.
   */
  private static IndexContentFactory<SunshineGirl> sunshineGirlFactory = new SunshineGirlFactory();

  public static boolean canParse(JsonNode node) {
    // asText("") maps an absent or null "type" to an empty string, so such nodes return false
    // without throwing. The comparison is exact and case-sensitive.
    return node.path("type").asText("").equals("sunshinegirl");
  }

  public SunshineGirl(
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

  /**
   * Externalizable deserialization needs a public no-argument constructor; readExternal then fills
   * in the state.
   */
  public SunshineGirl() {
    super();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    // Placed after the inherited fields so that readExternal can read the same sequence back.
    out.writeLong(modelVersion);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    // Accepts stored versions of 1 or less. For example, 2 raises IllegalStateException after the
    // inherited fields have already been read.
    Preconditions.checkState(in.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
  }

  @Override
  public String toString() {
    return super.toString();
  }

  @Override
  public boolean equals(Object o) {
    // No fields are added here, so comparison and hashing are left entirely to Content.
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public List<MediaContentElement> getAllMedia() {
    // Yields an empty list when featured media is absent, and also when it is present but returns
    // null from getAllMedia. Callers therefore never receive null.
    return getFeaturedMedia()
        .transform(new Function<FeaturedMedia, List<MediaContentElement>>() {
          @Override
          public List<MediaContentElement> apply(FeaturedMedia featuredMedia) {
            return MoreObjects.firstNonNull(featuredMedia.getAllMedia(),
                ImmutableList.<MediaContentElement> of());
          }
        }).or(ImmutableList.<MediaContentElement> of());
  }

  @Override
  public Content getContent() {
    // Returns the object itself as its own Content for StoryDetailContent callers.
    return this;
  }

  private static class SunshineGirlFactory implements IndexContentFactory<SunshineGirl> {
    @Override
    public SunshineGirl construct(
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
      return new SunshineGirl(uri, created, modified, id, authors, title, subtitle, summary, tags,
          secondaryTags, categories, elements, featuredMedia);
    }
  }

  public static final FromJSONFactory<SunshineGirl> FROM_JSON_FACTORY = 
      new AbstractFromJSONFactory<SunshineGirl>() {

        @Override
        public SunshineGirl createFromJSON(final JsonNode node) {
          // Nodes of any other type fail here with IllegalArgumentException before any field is
          // read.
          Preconditions.checkArgument(canParse(node));

          return IndexContent.getContentForNode(DecoratedJsonNode.decorate(node), sunshineGirlFactory);
        }
      };
}
