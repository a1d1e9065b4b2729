// Stand-in for the maker's hybrid web view library: a native View plus the HTML placeholder that reserves its place in the page.
package com.mindsea.library.hybridwebview;

import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class NativeView {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final View view;
    private final int heightPx;
    private final String id;
    private final String html;

    /** Reserves the view's measured height (at the display width). */
    public NativeView(View view) {
        this(view, measureHeight(view));
    }

    /** Reserves heightPx device pixels; the placeholder's CSS height is that in dp. */
    public NativeView(View view, int heightPx) {
        this.view = view;
        this.heightPx = heightPx;
        this.id = "native-view-" + NEXT_ID.getAndIncrement();
        float density = view.getResources().getDisplayMetrics().density;
        this.html = "<div id=\"" + id + "\" class=\"native-view\" style=\"height:"
                + Math.round(heightPx / density) + "px\"></div>";
    }

    private static int measureHeight(View view) {
        int width = view.getResources().getDisplayMetrics().widthPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    public View getView() {
        return view;
    }

    /** The id of the placeholder element, unique in the process. */
    public String getId() {
        return id;
    }

    public int getHeightPx() {
        return heightPx;
    }

    /** The placeholder: an empty div with the id, class "native-view" and the reserved height. */
    public String getHtml() {
        return html;
    }
}
