/*
 * Builds a vertical layout with a horizontally scrolling row of fixed-size thumbnails on top, one
 * for each media element in list order, and an optional caption text under it. Each thumbnail's
 * click listener posts an event that carries its own element on a Guava EventBus owned by this
 * view. setMediaClickListener changes which object is subscribed to that bus, so taps made before
 * a listener is set reach no subscriber. getMediaView returns the thumbnail at the same index as
 * its element in the constructor's list.
 */
package com.solvalor.barcelona.layout.cells.gallery;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.persistence.model.ImageContentElement;
import com.solvalor.barcelona.persistence.model.MediaContentElement;
import com.solvalor.barcelona.util.ImageLoader;

import java.util.List;

/**
 * A row of media thumbnails with an optional caption under it. A tap on a thumbnail posts a
 * {@link MediaContentElementClickedEvent} to the listener set with {@link #setMediaClickListener}.
 */
public class GalleryPreviewView extends LinearLayout {
    /**
     * Sizes are in density-independent pixels and dp() turns them into pixels, so at a density of
     * 2.0 a thumbnail is 320 by 240 pixels.
     */
    private static final int THUMBNAIL_WIDTH_DP = 160;
    private static final int THUMBNAIL_HEIGHT_DP = 120;

    /** A tap on the thumbnail of one media element. */
    public static class MediaContentElementClickedEvent {
        private final MediaContentElement mediaContentElement;

        public MediaContentElementClickedEvent(final MediaContentElement mediaContentElement) {
            this.mediaContentElement = mediaContentElement;
        }

        public MediaContentElement getMediaContentElement() {
            return mediaContentElement;
        }
    }

    /**
     * Each view has its own bus, so a listener only hears taps on this view's thumbnails. Guava
     * dispatches each post on the posting thread, which here is the UI thread that ran the click.
     */
    private final EventBus eventBus = new EventBus();
    /**
     * An immutable list filled by the constructor in the same order as the media list, so index i
     * matches media.get(i).
     */
    private final List<View> mediaViews;
    /**
     * The object currently registered on eventBus, or null. It is kept so it can be unregistered
     * when it is replaced.
     */
    private Object mediaClickListener;

    public GalleryPreviewView(final Context context, final List<MediaContentElement> media, final Optional<String> caption) {
        super(context);
        setOrientation(VERTICAL);

        final LinearLayout row = new LinearLayout(context);
        final ImmutableList.Builder<View> mediaViews = ImmutableList.builder();
        for (final MediaContentElement element : media) {
            final View thumbnail = makeThumbnail(context, element);
            // Each lambda captures its own loop element, so the event carries the element of the
            // thumbnail that was tapped.
            thumbnail.setOnClickListener(view -> eventBus.post(new MediaContentElementClickedEvent(element)));
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(THUMBNAIL_WIDTH_DP), dp(THUMBNAIL_HEIGHT_DP));
            // A 4 dp gap follows every thumbnail, including the last one.
            params.rightMargin = dp(4);
            row.addView(thumbnail, params);
            mediaViews.add(thumbnail);
        }
        // An empty media list gives an empty row and an empty list, and getMediaView then throws
        // for any index.
        this.mediaViews = mediaViews.build();
        // The row can be wider than the view, and the scroll view lets it scroll sideways.
        final HorizontalScrollView scrollView = new HorizontalScrollView(context);
        scrollView.addView(row);
        addView(scrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Without a caption, only the scroll view is added.
        if (caption.isPresent()) {
            final TextView captionView = new TextView(context);
            captionView.setText(caption.get());
            captionView.setTextColor(context.getColor(R.color.story_secondary_text));
            captionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            addView(captionView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** Registers the listener's Guava {@code @Subscribe} methods for the taps, in place of the previous listener. */
    public void setMediaClickListener(final Object listener) {
        // The previous listener is unregistered first so that it does not keep receiving taps.
        // Passing null just clears it.
        if (mediaClickListener != null) {
            eventBus.unregister(mediaClickListener);
        }
        mediaClickListener = listener;
        if (listener != null) {
            eventBus.register(listener);
        }
    }

    /** The thumbnail of the media element at index. */
    public View getMediaView(final int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size minus 1.
        return mediaViews.get(index);
    }

    /** An image's picture, or for a video a dark tile with a play mark. */
    private View makeThumbnail(final Context context, final MediaContentElement element) {
        final FrameLayout thumbnail = new FrameLayout(context);
        // Every element that is not an ImageContentElement gets the dark tile with the play mark.
        if (element instanceof ImageContentElement) {
            final ImageContentElement image = (ImageContentElement) element;
            // This colour shows behind the ImageView while it has no picture.
            thumbnail.setBackgroundColor(context.getColor(R.color.story_image_placeholder));
            final ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // An image without a caption gets a null content description.
            imageView.setContentDescription(image.getCaption().orNull());
            thumbnail.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageLoader.load(image.getUrl(), imageView);
        } else {
            thumbnail.setBackgroundColor(context.getColor(R.color.story_video_background));
            final TextView playMark = new TextView(context);
            playMark.setText(R.string.story_video_play_mark);
            playMark.setTextColor(context.getColor(R.color.story_video_play_mark));
            playMark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            thumbnail.addView(playMark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        return thumbnail;
    }

    private int dp(final int dp) {
        // Rounds to the nearest pixel. For example, 4 dp at density 1.5 gives 6 px, and 160 dp at
        // density 2.625 gives 420 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
