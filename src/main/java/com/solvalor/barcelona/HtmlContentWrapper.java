package com.solvalor.barcelona;

import com.google.common.base.Preconditions;
import com.mindsea.library.hybridwebview.NativeView;

/**
 * One piece of the story page, raw HTML or a native view's placeholder, and the part of the page
 * it goes in.
 */
public class HtmlContentWrapper {
    public enum HtmlContentType {
        HEADER,
        CONTENT,
        FOOTER
    }

    private final NativeView nativeView;
    private final String html;
    private final HtmlContentType contentType;

    public HtmlContentWrapper(final NativeView nativeView, final HtmlContentType contentType) {
        // Both constructors reject a null argument with a NullPointerException.
        this.nativeView = Preconditions.checkNotNull(nativeView);
        // The placeholder HTML is read once, here, and getHtml returns this value from then on.
        this.html = nativeView.getHtml();
        this.contentType = Preconditions.checkNotNull(contentType);
    }

    public HtmlContentWrapper(final String html, final HtmlContentType contentType) {
        this.nativeView = null;
        this.html = Preconditions.checkNotNull(html);
        this.contentType = Preconditions.checkNotNull(contentType);
    }

    public HtmlContentType getContentType() {
        return contentType;
    }

    public String getHtml() {
        return html;
    }

    /** Null when this wraps raw HTML. */
    public NativeView getNativeView() {
        return nativeView;
    }
}
