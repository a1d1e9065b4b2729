/*
 * Holds one F2 app entry from a JSON array of app objects. Page and Section build their app lists
 * through listFromJSON, and the getters return the three strings as stored.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;

/**
 * One F2 finance app: its id, manifest and context (kept as JSON text for the page).
 */
public class F2App implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String appId;
  private final String manifestUrl;
  private final String context;

  private F2App(String appId, String manifestUrl, String context) {
    this.appId = appId;
    this.manifestUrl = manifestUrl;
    this.context = context;
  }

  static ImmutableList<F2App> listFromJSON(JsonNode array) {
    ImmutableList.Builder<F2App> apps = ImmutableList.builder();
    for (JsonNode node : array) {
      // A missing app_id or manifest_url becomes an empty string through asText, while context
      // keeps the node's JSON text. A missing or empty array yields an empty list.
      apps.add(new F2App(node.path("app_id").asText(), node.path("manifest_url").asText(), node.path("context").toString()));
    }
    return apps.build();
  }

  public String getAppId() {
    return appId;
  }

  public String getManifestUrl() {
    return manifestUrl;
  }

  public String getContext() {
    return context;
  }
}
