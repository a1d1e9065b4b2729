/*
 * Parses the remote configuration JSON into immutable service keys, ad settings and pages. It also
 * stores and reads that configuration as a single value under a fixed collection and key through
 * DatabaseManager. fromJSON builds an instance, store writes it, and the readCachedAppConfig
 * methods read it back, giving null when nothing is stored. asyncFunctionForFetchAppConfig turns
 * that cached read into a step for a future chain that yields an Optional.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.solvalor.barcelona.persistence.DatabaseManager;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

/**
 * The remote app configuration: service keys, ad settings and pages.
 */
public class AppConfig implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * The collection and key under which the single config is kept. If they change, reads no longer
   * find a config stored under the old names.
   */
  public static final String COLLECTION = "app_config";
  public static final String KEY = "appConfiguration";

  private final ImmutableMap<String, String> keys;
  private final AdConfig adConfig;
  private final ImmutableList<Page> pages;

  private AppConfig(ImmutableMap<String, String> keys, AdConfig adConfig, ImmutableList<Page> pages) {
    this.keys = keys;
    this.adConfig = adConfig;
    this.pages = pages;
  }

  public static AppConfig fromJSON(JsonNode node) {
    ImmutableMap.Builder<String, String> keys = ImmutableMap.builder();
    // A missing "keys" object iterates nothing and gives an empty map. A non-text value is stored
    // as its asText form, so 5 becomes "5".
    for (Iterator<Map.Entry<String, JsonNode>> it = node.path("keys").fields(); it.hasNext(); ) {
      Map.Entry<String, JsonNode> entry = it.next();
      keys.put(entry.getKey(), entry.getValue().asText());
    }
    ImmutableList.Builder<Page> pages = ImmutableList.builder();
    // A missing "pages" array iterates as empty. Each page goes through Page.fromJSON, keeping its
    // order.
    for (JsonNode page : node.path("pages")) {
      pages.add(Page.fromJSON(page));
    }
    // A missing "ads" object still yields an AdConfig, with "" and zeros.
    return new AppConfig(keys.build(), AdConfig.fromJSON(node.path("ads")), pages.build());
  }

  /** The stored config, or null when none has been stored yet. */
  public static AppConfig readCachedAppConfig() {
    // Blocks the caller until the read transaction finishes. A failed read is thrown as
    // UncheckedExecutionException.
    return Futures.getUnchecked(readCachedAppConfigAsync());
  }

  public static ListenableFuture<AppConfig> readCachedAppConfigAsync() {
    // Uses read rather than readOrFail, so an empty store gives null instead of a failed future.
    return DatabaseManager.sharedInstance().read(COLLECTION, KEY);
  }

  public static ListenableFuture<AppConfig> store(AppConfig appConfig) {
    return DatabaseManager.sharedInstance().write(COLLECTION, KEY, appConfig);
  }

  /** Gives the stored config, absent while none is stored. */
  public static AsyncFunction<Void, Optional<AppConfig>> asyncFunctionForFetchAppConfig() {
    return new AsyncFunction<Void, Optional<AppConfig>>() {
      @Override
      public ListenableFuture<Optional<AppConfig>> apply(Void input) {
        // The input is ignored. A null read becomes Optional.absent(), so the chain continues on a
        // first run when nothing is stored yet.
        return Futures.transform(readCachedAppConfigAsync(), new com.google.common.base.Function<AppConfig, Optional<AppConfig>>() {
          @Override
          public Optional<AppConfig> apply(AppConfig appConfig) {
            return Optional.fromNullable(appConfig);
          }
        }, MoreExecutors.directExecutor());
      }
    };
  }

  public Map<String, String> getKeys() {
    return keys;
  }

  public AdConfig getAdConfig() {
    return adConfig;
  }

  public Iterable<Page> getPages() {
    return pages;
  }
}
