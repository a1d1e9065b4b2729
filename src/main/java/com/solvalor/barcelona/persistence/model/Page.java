/*
 * Holds one configured page parsed from JSON: its slug, title, two ad frequency numbers and the F2
 * apps it shows. The private constructor leaves fromJSON as the way to build one, with the app
 * list read by F2App.listFromJSON.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

/**
 * A page of the app configuration, such as the watchlist, made of F2 apps.
 */
public class Page implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String slug;
  private final String title;
  private final int adFrequency;
  private final int adFrequencyMin;
  private final ImmutableList<F2App> f2Apps;

  private Page(String slug, String title, int adFrequency, int adFrequencyMin, ImmutableList<F2App> f2Apps) {
    this.slug = slug;
    this.title = title;
    this.adFrequency = adFrequency;
    this.adFrequencyMin = adFrequencyMin;
    this.f2Apps = f2Apps;
  }

  /**
   * Missing fields do not throw: asText gives an empty string and asInt gives 0, so a page without
   * ad_frequency reports 0.
   */
  static Page fromJSON(JsonNode node) {
    return new Page(node.path("slug").asText(), node.path("title").asText(), node.path("ad_frequency").asInt(),
        node.path("ad_frequency_min").asInt(), F2App.listFromJSON(node.path("f2_apps")));
  }

  public String getSlug() {
    return slug;
  }

  public String getTitle() {
    return title;
  }

  public int getAdFrequency() {
    return adFrequency;
  }

  public int getAdFrequencyMin() {
    return adFrequencyMin;
  }

  public List<F2App> getF2Apps() {
    return f2Apps;
  }
}
