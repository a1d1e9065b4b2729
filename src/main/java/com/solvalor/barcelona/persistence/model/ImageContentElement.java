package com.solvalor.barcelona.persistence.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.solvalor.barcelona.util.DecoratedJsonNode;

public final class ImageContentElement extends MediaContentElement {

  private static final long serialVersionUID = 1L;

  private final String url;
  private final Optional<String> caption;
  private final Optional<String> credit;

  public ImageContentElement(final String url, final Optional<String> caption, final Optional<String> credit) {
    this.url = Preconditions.checkNotNull(url);
    this.caption = Preconditions.checkNotNull(caption);
    this.credit = Preconditions.checkNotNull(credit);
  }

  static ImageContentElement parse(final DecoratedJsonNode node) {
    return new ImageContentElement(node.path("url").asTextOrThrow(), node.path("caption").asOptionalText(),
        node.path("credit").asOptionalText());
  }

  public String getUrl() {
    return url;
  }

  public Optional<String> getCaption() {
    return caption;
  }

  public Optional<String> getCredit() {
    return credit;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ImageContentElement)) {
      return false;
    }
    final ImageContentElement other = (ImageContentElement) o;
    return url.equals(other.url) && caption.equals(other.caption) && credit.equals(other.credit);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(url, caption, credit);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("url", url).add("caption", caption).add("credit", credit).toString();
  }
}
