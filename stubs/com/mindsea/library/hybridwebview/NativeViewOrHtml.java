// Stand-in for the maker's hybrid web view library: one piece of page content, either a NativeView or an HTML string.
package com.mindsea.library.hybridwebview;

public class NativeViewOrHtml {
    private final NativeView nativeView;
    private final String htmlString;

    public NativeViewOrHtml(NativeView nativeView) {
        this.nativeView = nativeView;
        this.htmlString = null;
    }

    public NativeViewOrHtml(String htmlString) {
        this.nativeView = null;
        this.htmlString = htmlString;
    }

    /** Null when this holds HTML. */
    public NativeView getNativeView() {
        return nativeView;
    }

    /** Null when this holds a native view. */
    public String getHtmlString() {
        return htmlString;
    }
}
