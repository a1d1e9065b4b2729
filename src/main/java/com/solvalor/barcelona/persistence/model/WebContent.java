/*
 * Models content whose JSON "content_type" is "web-content" and keeps only its id. Every other
 * Content field is passed as null. Serialization appends a model version to the inherited fields
 * and checks it on read.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.solvalor.barcelona.persistence.AbstractFromJSONFactory;
import com.solvalor.barcelona.persistence.FromJSONFactory;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

public class WebContent extends Content implements Externalizable {

  public static final long modelVersion = 1L;
  /**
   * Evaluates to 300 while modelVersion is 1.
   */
  public static final long serialVersionUID = modelVersion + 299L;

  public static boolean canParse(JsonNode node) {
    // Reads "content_type", not the "type" key, and an absent or null value becomes an empty
    // string, which gives false.
    return node.path("content_type").asText("").equals("web-content");
  }
  
  public static final FromJSONFactory<WebContent> FROM_JSON_FACTORY =
      new AbstractFromJSONFactory<WebContent>() {
        
        @Override
        public WebContent createFromJSON(JsonNode json) {
          Preconditions.checkArgument(canParse(json));
          
          DecoratedJsonNode node = DecoratedJsonNode.decorate(json);
          
          // The id comes from "_id", read through asTextOrThrow.
          String id = node.path("_id").asTextOrThrow();
          // Only checks that the html field is present; its value is not kept
          node.path("html").asTextOrThrow();
          
          return new WebContent(id);
        }
  };
  
  /** A default constructor is required for Externalizable */
  public WebContent() {}

  public WebContent(
      final String id) {
    // Every field except id is null, so inherited accessors may return null for this type.
    super(null, null, null, id, null, null, null, null, null, null, null, null, null);
  }
  
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeLong(modelVersion);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    // A stored version above 1 throws IllegalStateException after the inherited fields are read.
    Preconditions.checkState(in.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");
  }

  @Override
  public List<MediaContentElement> getAllMedia() {
    // Returns an empty list directly instead of reading featured media, which is null here.
    return ImmutableList.of();
  }
}
