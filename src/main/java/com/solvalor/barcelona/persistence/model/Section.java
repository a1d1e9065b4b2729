/*
 * Holds one news section, its key, title and F2 apps, parsed from JSON by fromJSON, which is the
 * way to build one since the constructor is private.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

/**
 * A news section made of F2 apps.
 */
public class Section implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String key;
  private final String title;
  private final ImmutableList<F2App> f2Apps;

  private Section(String key, String title, ImmutableList<F2App> f2Apps) {
    this.key = key;
    this.title = title;
    this.f2Apps = f2Apps;
  }

  public static Section fromJSON(JsonNode node) {
    // A missing key or title becomes an empty string, and a missing f2_apps gives an empty app
    // list.
    return new Section(node.path("key").asText(), node.path("title").asText(), F2App.listFromJSON(node.path("f2_apps")));
  }

  public String getKey() {
    return key;
  }

  public String getTitle() {
    return title;
  }

  public List<F2App> getF2Apps() {
    return f2Apps;
  }
}
