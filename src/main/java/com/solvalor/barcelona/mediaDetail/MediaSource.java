package com.solvalor.barcelona.mediaDetail;

import com.google.common.util.concurrent.ListenableFuture;
import com.solvalor.barcelona.persistence.model.MediaContentElement;

import java.io.Serializable;
import java.util.List;

/**
 * Where the media screens get their items from; travels in the screens' intents.
 */
public interface MediaSource extends Serializable {
    /**
     * Implementations travel in intents, so they must hold only serializable state. The future
     * gives the items in display order.
     */
    ListenableFuture<List<MediaContentElement>> loadMedia();
}
