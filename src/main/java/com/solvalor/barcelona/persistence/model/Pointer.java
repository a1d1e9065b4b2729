/*
 * Models content whose JSON "type" is "pointer" as a Content subclass that declares no fields of
 * its own. FROM_JSON_FACTORY checks the type with canParse, decorates the node, and passes it with
 * the private PointerFactory to IndexContent.getContentForNode, which is given that factory as its
 * way to build the Pointer. Java serialization goes through writeExternal and readExternal. These
 * keep the inherited field layout and add a model version after it.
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
 * A {@link Pointer}. A loose collection of {@link ContentElement}(s) providing the
 * fields required by story details model. This is an externalizable implementation.
 */
public class Pointer extends Content implements StoryDetailContent, Externalizable {

  /**
   * Written after the inherited fields each time an instance is serialized. readExternal rejects
   * any stream whose stored value is greater than this one, so raising it makes readers built with
   * the old value refuse new data.
   */
  public static final long modelVersion = 1L;
  /**
   * Evaluates to 300 while modelVersion is 1, so changing modelVersion also changes the
   * serialization identity of the class.
   */
  public static final long serialVersionUID = modelVersion + 299L;

  /**
   * One stateless factory, shared by every JSON parse.
   */
  private static IndexContentFactory<Pointer> pointerFactory = new PointerFactory();

  /**
   * path returns a missing node when "type" is absent, and asText("") turns that, or a JSON null,
   * into an empty string. Such nodes give false instead of throwing. The match is exact and
   * case-sensitive.
   */
  public static boolean canParse(JsonNode node) {
    return node.path("type").asText("").equals("pointer");
  }
  
  /** A default constructor is required for Externalizable */
  public Pointer() {}

  public Pointer(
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
    // The version follows the inherited fields, so readExternal must read them back in this same
    // order.
    out.writeLong(modelVersion);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    // A stored version of 1 or lower passes. For example, a stream written with version 2 throws
    // IllegalStateException after the inherited fields have already been read into this object.
    Preconditions.checkState(in.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
  }
  
  @Override
  public String toString() {
    return super.toString();
  }
  
  @Override
  public boolean equals(Object o) {
    // Delegates to Content; Pointer declares no instance fields, so it has nothing further to
    // compare.
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
  
  @Override
  public List<MediaContentElement> getAllMedia() {
    // Absent featured media gives an empty list, and present media whose getAllMedia returns null
    // also gives an empty list, so callers never receive null from here.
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
    // The object is itself the Content that StoryDetailContent callers ask for, so no wrapper or
    // copy is made.
    return this;
  }
  
  private static class PointerFactory implements IndexContentFactory<Pointer> {
    @Override
    public Pointer construct(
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
      return new Pointer(uri, created, modified, id, authors, title, subtitle, summary, tags, 
          secondaryTags, categories, elements, featuredMedia);
    }
  }
  
  public static final FromJSONFactory<Pointer> FROM_JSON_FACTORY = 
      new AbstractFromJSONFactory<Pointer>() {
        
        @Override
        public Pointer createFromJSON(final JsonNode node) {
          // Any node whose type is not exactly "pointer" fails with IllegalArgumentException
          // before any other field is read.
          Preconditions.checkArgument(canParse(node));
          
          return IndexContent.getContentForNode(DecoratedJsonNode.decorate(node), pointerFactory);
        }
      };
}
