/*
 * Holds a story body block of ready HTML, taken from a text item's html field, and passes it to
 * the web view unchanged.
 */
package com.solvalor.barcelona.persistence.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.mindsea.library.hybridwebview.HybridWebView;
import com.mindsea.library.hybridwebview.NativeViewOrHtml;

public final class TextContentElement extends ContentElement {

  private static final long serialVersionUID = 1L;

  private final String html;

  public TextContentElement(final String html) {
    this.html = Preconditions.checkNotNull(html);
  }

  public String getHtml() {
    return html;
  }

  @Override
  public NativeViewOrHtml makeInjectable(final HybridWebView hybridWebView) {
    // Unlike the image and gallery elements, nothing is escaped here: the stored string is
    // injected as markup as it stands.
    return new NativeViewOrHtml(html);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TextContentElement && html.equals(((TextContentElement) o).html);
  }

  @Override
  public int hashCode() {
    return html.hashCode();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("html", html).toString();
  }
}
