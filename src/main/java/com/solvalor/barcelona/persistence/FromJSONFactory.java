package com.solvalor.barcelona.persistence;

import com.fasterxml.jackson.databind.JsonNode;

/** Builds a model object from its JSON; refuses a node it cannot read with an unchecked exception. */
public interface FromJSONFactory<T> {
  /**
   * A node that cannot be read ends in an unchecked exception, not a null result.
   */
  T createFromJSON(JsonNode node);
}
