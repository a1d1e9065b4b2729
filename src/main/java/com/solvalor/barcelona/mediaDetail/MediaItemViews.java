/*
 * Inflates and fills the media item layout. inflate only creates the view, while bind resets and
 * fills it, so a recycled view can be bound again for another element. An image loads through
 * ImageLoader and sets both caption and credit. A video sets only its title as the caption. Any
 * other element leaves the placeholder and hides both texts.
 */
package com.solvalor.barcelona.mediaDetail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.persistence.model.ImageContentElement;
import com.solvalor.barcelona.persistence.model.MediaContentElement;
import com.solvalor.barcelona.persistence.model.VideoContentElement;
import com.solvalor.barcelona.util.ImageLoader;

/**
 * The view of one media item (R.layout.media_item): image, caption and credit. A video shows its
 * title as the caption over the placeholder.
 */
public final class MediaItemViews {
    private MediaItemViews() {
    }

    public static View inflate(ViewGroup parent) {
        // attachToRoot is false, so the caller adds the view itself and the parent only supplies
        // layout params.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item, parent, false);
    }

    public static void bind(View itemView, MediaContentElement media) {
        ImageView imageView = itemView.findViewById(R.id.media_item_image);
        // Reset first so a reused view never shows an earlier item's picture while the new one
        // loads.
        imageView.setImageResource(R.color.media_image_placeholder);
        // A load still running for an earlier item must not land here.
        imageView.setTag(R.id.image_loader_url, null);
        // Both start absent, so anything other than an image or a video hides both lines.
        Optional<String> caption = Optional.absent();
        Optional<String> credit = Optional.absent();
        if (media instanceof ImageContentElement) {
            ImageContentElement image = (ImageContentElement) media;
            ImageLoader.load(image.getUrl(), imageView);
            caption = image.getCaption();
            credit = image.getCredit();
        } else if (media instanceof VideoContentElement) {
            caption = ((VideoContentElement) media).getTitle();
        }
        setText(itemView.findViewById(R.id.media_item_caption), caption);
        setText(itemView.findViewById(R.id.media_item_credit), credit);
    }

    private static void setText(TextView textView, Optional<String> text) {
        textView.setText(text.or(""));
        // GONE rather than INVISIBLE, so an absent caption or credit takes no space in the layout.
        textView.setVisibility(text.isPresent() ? View.VISIBLE : View.GONE);
    }
}
