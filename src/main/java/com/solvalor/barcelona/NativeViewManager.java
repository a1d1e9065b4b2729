/*
 * Builds, through static factories, the native Android views that a HybridWebView places into a
 * story page. Each view is wrapped in a NativeView, and some are given an explicit pixel height.
 * The views are made in code with the web view's context, a few from layout resources, and text
 * and dividers come from the shared private helpers. Media factories return the GalleryPreviewView
 * alongside its NativeView so the caller can hook up media taps. The font-size row reaches into
 * the page itself: its buttons store the choice through FontSizeChanger and run JavaScript in the
 * same web view to swap the body's CSS class.
 */
package com.solvalor.barcelona;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.html.HtmlEscapers;
import com.jwplayer.pub.view.JWPlayerView;
import com.mindsea.library.hybridwebview.HybridWebView;
import com.mindsea.library.hybridwebview.NativeView;
import com.mindsea.library.hybridwebview.NativeViewOrHtml;
import com.solvalor.barcelona.ads.DFPAd;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.layout.cells.gallery.GalleryPreviewView;
import com.solvalor.barcelona.persistence.StoryDetailContent;
import com.solvalor.barcelona.persistence.model.Author;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.GalleryContentElement;
import com.solvalor.barcelona.persistence.model.ImageContentElement;
import com.solvalor.barcelona.persistence.model.MediaContentElement;
import com.solvalor.barcelona.persistence.model.StoryTag;
import com.solvalor.barcelona.persistence.model.VideoContentElement;
import com.solvalor.barcelona.util.FontSizeChanger;
import com.solvalor.barcelona.util.Util;

import org.joda.time.format.DateTimeFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the native cells of the story page, each with the placeholder that reserves its place in
 * the page.
 */
public class NativeViewManager {

    /** A media preview cell and the preview view that reports taps on its media. */
    public static class GalleryPreviewNativeViewWithMediaClickDispatcher {
        public final NativeView nativeView;
        public final GalleryPreviewView mediaClickDispatcher;

        /**
         * Only this package's factories can build a pair, and in each pair nativeView wraps the
         * very GalleryPreviewView that mediaClickDispatcher refers to.
         */
        GalleryPreviewNativeViewWithMediaClickDispatcher(final GalleryPreviewView galleryPreviewView) {
            this.nativeView = new NativeView(galleryPreviewView);
            this.mediaClickDispatcher = galleryPreviewView;
        }
    }

    /** The authors and the publishing date; null when the story has neither. */
    public static NativeView storyDetailBylineNativeView(final StoryDetailContent story, final HybridWebView hybridWebView) {
        final Content content = story.getContent();
        final List<String> lines = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        // Names keep the order of getAuthors(). An empty author list gives no byline line, only a
        // date if there is one.
        for (final Author author : content.getAuthors()) {
            names.add(author.getName());
        }
        final Context context = hybridWebView.getContext();
        if (!names.isEmpty()) {
            // story_byline is formatted with one argument, the names joined by ", ". For example,
            // authors A and B pass "A, B".
            lines.add(context.getString(R.string.story_byline, Joiner.on(", ").join(names)));
        }
        if (content.getPublishedOn().isPresent()) {
            // longDate prints in the long date style of the default locale.
            lines.add(DateTimeFormat.longDate().print(content.getPublishedOn().get()));
        }
        // Returns null rather than an empty view when there is neither an author nor a date, so
        // callers must handle a null NativeView.
        if (lines.isEmpty()) {
            return null;
        }
        // Lines are joined with newlines, so with both present the byline sits above the date. No
        // height is given to the NativeView.
        final TextView byline = makeTextView(context, Joiner.on("\n").join(lines), 14, R.color.story_secondary_text);
        return new NativeView(byline);
    }

    /**
     * A row with one button per font size. A tap stores the size and sets its CSS class on the
     * page's body.
     */
    public static NativeView fontSizeChangeView(final HybridWebView hybridWebView, final boolean showLabel, final int backgroundColour,
                                                final boolean showTopDivider, final boolean showBottomDivider, final boolean allCaps) {
        final Context context = hybridWebView.getContext();
        final LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setBackgroundColor(backgroundColour);
        if (showTopDivider) {
            cell.addView(makeDivider(context));
        }
        final LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        if (showLabel) {
            final TextView label = makeTextView(context, context.getString(R.string.story_font_size_label), 14, R.color.story_primary_text);
            label.setAllCaps(allCaps);
            row.addView(label);
        }
        // The names array is indexed by each FontSize's ordinal, so it must hold at least as many
        // entries as the enum, in the enum's order. A shorter array throws
        // ArrayIndexOutOfBoundsException while the row is built.
        final String[] sizeNames = context.getResources().getStringArray(R.array.story_font_size_names);
        for (final FontSizeChanger.FontSize fontSize : FontSizeChanger.FontSize.values()) {
            final Button button = new Button(context);
            button.setText(sizeNames[fontSize.ordinal()]);
            button.setAllCaps(allCaps);
            // Each listener captures its own loop value of fontSize. A tap first stores the size,
            // then updates the page; the JavaScript result is ignored because the callback is
            // null.
            button.setOnClickListener(view -> {
                FontSizeChanger.storeFontSize(fontSize);
                hybridWebView.evaluateJavascript(fontSizeJavascript(fontSize), null);
            });
            row.addView(button);
        }
        cell.addView(row);
        if (showBottomDivider) {
            cell.addView(makeDivider(context));
        }
        return new NativeView(cell);
    }

    /** Replaces the body's font-size class with the given size's. */
    private static String fontSizeJavascript(final FontSizeChanger.FontSize fontSize) {
        // Every size's class is removed before the chosen one is added, so the body ends with just
        // that class whatever it had before. With classes 'small' and 'large', picking large gives
        // document.body.classList.remove('small','large');document.body.classList.add('large');
        final List<String> classes = new ArrayList<>();
        for (final FontSizeChanger.FontSize size : FontSizeChanger.FontSize.values()) {
            classes.add("'" + size.getCssClass() + "'");
        }
        return "document.body.classList.remove(" + Joiner.on(",").join(classes) + ");"
                + "document.body.classList.add('" + fontSize.getCssClass() + "');";
    }

    /** The ad's view, as tall as the tallest of its sizes. */
    public static NativeView smallAd(final DFPAd dfpAd) {
        // The height in dp is the maximum over the ad's sizes. With no sizes, or only zero
        // heights, it stays 0 and the NativeView is built without a height.
        int heightDp = 0;
        for (final AdSize adSize : dfpAd.getAdSizes()) {
            heightDp = Math.max(heightDp, adSize.getHeight());
        }
        final View adView = dfpAd.getAdView();
        if (heightDp == 0) {
            return new NativeView(adView);
        }
        // dp are converted to pixels with the display density and rounded. For example, 250 dp at
        // density 2.625 is 656.25, which rounds to 656 px.
        return new NativeView(adView, Math.round(heightDp * adView.getResources().getDisplayMetrics().density));
    }

    /** A heading and the names of the story's tags. */
    public static NativeView relatedTopics(final StoryDetailContent story, final HybridWebView hybridWebView, final NavigationContext navigationContext) {
        final Context context = hybridWebView.getContext();
        final LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.addView(makeTextView(context, context.getString(R.string.story_related_topics), 16, R.color.story_primary_text));
        // An absent tag list gives the heading alone. Tags are shown as plain text views; no click
        // listener is set on them here.
        for (final StoryTag tag : story.getContent().getTags().or(ImmutableList.<StoryTag>of())) {
            cell.addView(makeTextView(context, tag.getName(), 14, R.color.story_link_text));
        }
        return new NativeView(cell);
    }

    /**
     * The story's headline above its featured media, captioned with the featured image's caption;
     * the headline shows also when the story has no featured media.
     */
    public static GalleryPreviewNativeViewWithMediaClickDispatcher cellGalleryPreviewNativeView(final StoryDetailContent story, final int categoryDepth,
                                                                                                final HybridWebView hybridWebView) {
        final Content content = story.getContent();
        Optional<String> caption = Optional.absent();
        // The caption comes only from the featured media's image. No featured media, or featured
        // media without an image, leaves the caption absent.
        if (content.getFeaturedMedia().isPresent() && content.getFeaturedMedia().get().getImage().isPresent()) {
            caption = content.getFeaturedMedia().get().getImage().get().getCaption();
        }
        final Context context = hybridWebView.getContext();
        final GalleryPreviewView galleryPreviewView = new GalleryPreviewView(context, content.getAllMedia(), caption);
        // The headline is inserted at index 0, so it sits before whatever GalleryPreviewView
        // already holds. It is added even when the story has no media.
        galleryPreviewView.addView(makeTextView(context, content.getHeadline(), 22, R.color.story_primary_text), 0);
        return new GalleryPreviewNativeViewWithMediaClickDispatcher(galleryPreviewView);
    }

    /** An inline gallery's images under its title. */
    public static GalleryPreviewNativeViewWithMediaClickDispatcher mediaContentListProviderNativeView(final GalleryContentElement galleryContentElement,
                                                                                                      final HybridWebView hybridWebView, final StoryDetailContent story) {
        // The gallery's title goes in the argument that the other factories fill with a caption.
        return new GalleryPreviewNativeViewWithMediaClickDispatcher(
                new GalleryPreviewView(hybridWebView.getContext(), galleryContentElement.getAllMedia(), galleryContentElement.getTitle()));
    }

    /** An inline image with its caption and credit. */
    public static GalleryPreviewNativeViewWithMediaClickDispatcher mediaContentListProviderNativeView(final ImageContentElement imageContentElement,
                                                                                                      final HybridWebView hybridWebView, final StoryDetailContent story) {
        // Caption and credit are each added only if present, and joined with " / ". Caption
        // "Harbour" and credit "Staff" give "Harbour / Staff". With neither, the caption is absent
        // rather than an empty string.
        final List<String> caption = new ArrayList<>();
        caption.addAll(imageContentElement.getCaption().asSet());
        caption.addAll(imageContentElement.getCredit().asSet());
        return new GalleryPreviewNativeViewWithMediaClickDispatcher(new GalleryPreviewView(hybridWebView.getContext(),
                ImmutableList.<MediaContentElement>of(imageContentElement),
                caption.isEmpty() ? Optional.<String>absent() : Optional.of(Joiner.on(" / ").join(caption))));
    }

    /**
     * A YouTube video as its embedded player's HTML; a JW Player video as a native player (the
     * `jw_player` view) set up with its URL, 16:9 at the display's width.
     */
    public static NativeViewOrHtml videoElementNativeViewOrHtml(final VideoContentElement videoContentElement, final HybridWebView hybridWebView) {
        // YouTube videos stay as HTML. The video id is HTML-escaped before it is put into the
        // iframe's src attribute.
        if (videoContentElement.getProvider() == VideoContentElement.Provider.YOUTUBE) {
            return new NativeViewOrHtml("<div class=\"video youtube\"><iframe src=\"https://www.youtube.com/embed/"
                    + HtmlEscapers.htmlEscaper().escape(videoContentElement.getId()) + "\" allowfullscreen></iframe></div>");
        }
        // Inflated with the web view as parent only to get layout params; attachToRoot is false,
        // so the cell is not added to the web view.
        final View cell = LayoutInflater.from(hybridWebView.getContext()).inflate(R.layout.cell_story_video, hybridWebView, false);
        final JWPlayerView jwPlayerView = cell.findViewById(R.id.jw_player);
        // Without a URL, setup() is not called on the player.
        if (videoContentElement.getUrl().isPresent()) {
            jwPlayerView.getPlayer().setup(videoContentElement.getUrl().get());
        }
        // The height is the display width × 9 / 16 in integer arithmetic. A 1080 px wide display
        // gives 9720 / 16 = 607, with the .5 truncated.
        return new NativeViewOrHtml(new NativeView(cell, Util.getDisplaySize().x * 9 / 16));
    }

    /**
     * Shared text-view builder: size in sp, colour from a resource, and 8 dp of padding on each
     * side converted to pixels. For example, 8 × 2.625 = 21 px.
     */
    private static TextView makeTextView(final Context context, final String text, final int sizeSp, final int colourResource) {
        final TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(context.getColor(colourResource));
        final int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    /**
     * The divider is 1 px tall, not 1 dp, so it stays one pixel thick at every density. It uses
     * LinearLayout params because it is only added to LinearLayout cells.
     */
    private static View makeDivider(final Context context) {
        final View divider = new View(context);
        divider.setBackgroundColor(context.getColor(R.color.story_divider));
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return divider;
    }
}
