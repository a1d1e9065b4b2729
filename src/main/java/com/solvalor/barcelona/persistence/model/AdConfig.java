/*
 * Holds an ad unit prefix and five frequency numbers read from the "ads" object of the app config
 * JSON. Instances come only from fromJSON, are immutable, and are serializable so they can be
 * stored inside AppConfig.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

/**
 * How often ads are placed in stories and sections.
 */
public class AdConfig implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String adUnitPrefix;
  private final int storyFrequency;
  private final int storyFrequencyMax;
  private final int sectionFrequency;
  private final int sectionFrequencyMin;
  private final int sectionFrequencyMax;

  private AdConfig(String adUnitPrefix, int storyFrequency, int storyFrequencyMax, int sectionFrequency,
      int sectionFrequencyMin, int sectionFrequencyMax) {
    this.adUnitPrefix = adUnitPrefix;
    this.storyFrequency = storyFrequency;
    this.storyFrequencyMax = storyFrequencyMax;
    this.sectionFrequency = sectionFrequency;
    this.sectionFrequencyMin = sectionFrequencyMin;
    this.sectionFrequencyMax = sectionFrequencyMax;
  }

  /**
   * path() returns a missing node instead of null, so an absent field gives "" for the prefix and
   * 0 for a frequency. asInt also parses numeric text, so "3" gives 3, while non-numeric text
   * gives 0.
   */
  static AdConfig fromJSON(JsonNode node) {
    return new AdConfig(node.path("ad_unit_prefix").asText(""), node.path("story_frequency").asInt(),
        node.path("story_frequency_max").asInt(), node.path("section_frequency").asInt(),
        node.path("section_frequency_min").asInt(), node.path("section_frequency_max").asInt());
  }

  public String getAdUnitPrefix() {
    return adUnitPrefix;
  }

  public int getStoryFrequency() {
    return storyFrequency;
  }

  public int getStoryFrequencyMax() {
    return storyFrequencyMax;
  }

  public int getSectionFrequency() {
    return sectionFrequency;
  }

  public int getSectionFrequencyMin() {
    return sectionFrequencyMin;
  }

  public int getSectionFrequencyMax() {
    return sectionFrequencyMax;
  }
}
