/*
 * Describes a story video by provider and provider id, with an optional url and title, parsed from
 * JSON. It is rendered through NativeViewManager rather than as HTML built here, and
 * getYoutubeVideoId gives the id only for YouTube videos.
 */
package com.solvalor.barcelona.persistence.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mindsea.library.hybridwebview.HybridWebView;
import com.mindsea.library.hybridwebview.NativeViewOrHtml;
import com.solvalor.barcelona.NativeViewManager;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.util.Locale;

public final class VideoContentElement extends MediaContentElement {

  private static final long serialVersionUID = 1L;

  /**
   * parse matches these names after upper-casing the provider text, so youtube and YouTube both
   * map to YOUTUBE.
   */
  public enum Provider { YOUTUBE, JWPLAYER }

  private final Provider provider;
  /** The provider's id of the video. */
  private final String id;
  private final Optional<String> url;
  private final Optional<String> title;

  public VideoContentElement(final Provider provider, final String id, final Optional<String> url,
      final Optional<String> title) {
    this.provider = Preconditions.checkNotNull(provider);
    this.id = Preconditions.checkNotNull(id);
    this.url = Preconditions.checkNotNull(url);
    this.title = Preconditions.checkNotNull(title);
  }

  /** An unknown provider is refused with IllegalArgumentException. */
  static VideoContentElement parse(final DecoratedJsonNode node) {
    // Locale.US keeps the upper-casing independent of the device locale; in a Turkish locale, for
    // example, an i would not become the plain capital I. Provider and id are required; url and
    // title may be absent.
    return new VideoContentElement(
        Provider.valueOf(node.path("provider").asTextOrThrow().toUpperCase(Locale.US)),
        node.path("id").asTextOrThrow(), node.path("url").asOptionalText(), node.path("title").asOptionalText());
  }

  public Provider getProvider() {
    return provider;
  }

  public String getId() {
    return id;
  }

  public Optional<String> getUrl() {
    return url;
  }

  public Optional<String> getTitle() {
    return title;
  }

  /** The YouTube id of this video; absent for other providers. */
  public ListenableFuture<Optional<String>> getYoutubeVideoId() {
    // The future is already complete when returned, so listeners run at once; a JWPLAYER video
    // gives an absent id.
    return Futures.immediateFuture(provider == Provider.YOUTUBE ? Optional.of(id) : Optional.<String>absent());
  }

  /** The same video cell as the story page's. */
  @Override
  public NativeViewOrHtml makeInjectable(final HybridWebView hybridWebView) {
    return NativeViewManager.videoElementNativeViewOrHtml(this, hybridWebView);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof VideoContentElement)) {
      return false;
    }
    final VideoContentElement other = (VideoContentElement) o;
    // Providers are enum constants, so == compares them.
    return provider == other.provider && id.equals(other.id) && url.equals(other.url) && title.equals(other.title);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(provider, id, url, title);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("provider", provider).add("id", id).add("url", url)
        .add("title", title).toString();
  }
}
