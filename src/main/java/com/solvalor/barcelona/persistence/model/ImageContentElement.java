/*
 * Describes one image of a story: a required url and an optional caption and credit, parsed from
 * JSON and rendered as HTML. toImgHtml is shared with GalleryContentElement, which wraps several
 * images in one figure instead of giving each its own.
 */
package com.solvalor.barcelona.persistence.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.html.HtmlEscapers;
import com.mindsea.library.hybridwebview.HybridWebView;
import com.mindsea.library.hybridwebview.NativeViewOrHtml;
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

  /**
   * url is required and throws when missing, while caption and credit may be absent.
   */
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

  /** A figure: the image, then its caption and credit. */
  @Override
  public NativeViewOrHtml makeInjectable(final HybridWebView hybridWebView) {
    return new NativeViewOrHtml("<figure class=\"image\">" + toImgHtml() + "</figure>");
  }

  /** The img element and a figcaption with the caption and credit, for a figure. */
  String toImgHtml() {
    // Each text value is HTML-escaped before insertion, including the url inside the quoted src
    // attribute, so a quote in it cannot end the attribute.
    final StringBuilder html = new StringBuilder("<img src=\"").append(HtmlEscapers.htmlEscaper().escape(url)).append("\">");
    // The figcaption appears only when a caption or credit exists. With a credit of Staff and no
    // caption, the caption part is an empty string, giving <figcaption> <span
    // class="credit">Staff</span></figcaption>.
    if (caption.isPresent() || credit.isPresent()) {
      html.append("<figcaption>").append(HtmlEscapers.htmlEscaper().escape(caption.or("")));
      if (credit.isPresent()) {
        html.append(" <span class=\"credit\">").append(HtmlEscapers.htmlEscaper().escape(credit.get())).append("</span>");
      }
      html.append("</figcaption>");
    }
    return html.toString();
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
