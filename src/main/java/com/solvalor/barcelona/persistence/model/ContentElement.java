package com.solvalor.barcelona.persistence.model;

import com.google.common.base.Optional;
import com.mindsea.library.hybridwebview.HybridWebView;
import com.mindsea.library.hybridwebview.NativeViewOrHtml;
import com.solvalor.barcelona.util.DecoratedJsonNode;

import java.io.Serializable;

/** One block of a story's body. */
public abstract class ContentElement implements Serializable {

  /**
   * Subclasses are serialized as ContentElements, so changing this makes earlier serialized forms
   * unreadable.
   */
  private static final long serialVersionUID = 1L;

  /** This element as a piece of the page shown in the given web view. */
  public abstract NativeViewOrHtml makeInjectable(HybridWebView hybridWebView);

  /**
   * Reads one item of "content_elements". Absent for a kind this version does not know, so a
   * story with a newer kind still shows the rest; a known kind with bad fields is refused.
   */
  public static Optional<ContentElement> fromNode(final DecoratedJsonNode node) {
    // A missing or non-text "type" refuses the item, unlike an unknown type, which is only
    // skipped.
    switch (node.path("type").asTextOrThrow()) {
      case "text":
        // Text needs its "html"; without it the whole item is refused.
        return Optional.of(new TextContentElement(node.path("html").asTextOrThrow()));
      case "image":
        return Optional.of(ImageContentElement.parse(node));
      case "gallery":
        return Optional.of(GalleryContentElement.parse(node));
      case "video":
        return Optional.of(VideoContentElement.parse(node));
      default:
        return Optional.absent();
    }
  }
}
