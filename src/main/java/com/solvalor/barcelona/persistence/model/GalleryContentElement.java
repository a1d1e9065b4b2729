/*
 * Represents an inline gallery in a story body: an optionally titled list of images, parsed from a
 * gallery item and rendered as one figure. Gallery content flattens it into media through
 * getAllMedia. Each image is parsed and rendered by ImageContentElement.
 */
package com.solvalor.barcelona.persistence.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.html.HtmlEscapers;
import com.mindsea.library.hybridwebview.HybridWebView;
import com.mindsea.library.hybridwebview.NativeViewOrHtml;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.util.List;

public final class GalleryContentElement extends ContentElement {

  private static final long serialVersionUID = 1L;

  private final Optional<String> title;
  private final ImmutableList<ImageContentElement> images;

  public GalleryContentElement(final Optional<String> title, final List<ImageContentElement> images) {
    this.title = Preconditions.checkNotNull(title);
    // ImmutableList.copyOf rejects null items and keeps its own list, so later changes to the
    // caller's list do not reach this element.
    this.images = ImmutableList.copyOf(images);
  }

  static GalleryContentElement parse(final DecoratedJsonNode node) {
    final ImmutableList.Builder<ImageContentElement> images = ImmutableList.builder();
    // One image without a url fails the whole gallery, since ImageContentElement.parse throws for
    // it.
    for (final DecoratedJsonNode image : node.path("images").elements()) {
      images.add(ImageContentElement.parse(image));
    }
    return new GalleryContentElement(node.path("title").asOptionalText(), images.build());
  }

  public Optional<String> getTitle() {
    return title;
  }

  public List<MediaContentElement> getAllMedia() {
    return ImmutableList.<MediaContentElement>copyOf(images);
  }

  /** A figure: the title, then each image with its caption and credit. */
  @Override
  public NativeViewOrHtml makeInjectable(final HybridWebView hybridWebView) {
    final StringBuilder html = new StringBuilder("<figure class=\"gallery\">");
    if (title.isPresent()) {
      // The title is HTML-escaped, so a title like a < b shows literally instead of becoming
      // markup; an absent title leaves out the heading.
      html.append("<h3>").append(HtmlEscapers.htmlEscaper().escape(title.get())).append("</h3>");
    }
    for (final ImageContentElement image : images) {
      html.append(image.toImgHtml());
    }
    return new NativeViewOrHtml(html.append("</figure>").toString());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof GalleryContentElement && title.equals(((GalleryContentElement) o).title)
        && images.equals(((GalleryContentElement) o).images);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(title, images);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("title", title).add("images", images).toString();
  }
}
