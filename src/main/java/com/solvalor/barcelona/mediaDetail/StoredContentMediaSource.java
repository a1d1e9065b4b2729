/*
 * Loads the story stored under a key in a collection through DatabaseManager, then lets the
 * subclass pick media from it. loadMedia reads with readOrFail, unwraps a StoryDetailContent to
 * its Content and calls mediaOf. This runs directly on the thread that completes the read, or on
 * the caller's thread if the read is already done. Any exception from mediaOf or elementAt fails
 * the returned future. Only the key and collection are kept, so every call reads the story afresh.
 * DatabaseManager.open must have run first, since sharedInstance returns null before that.
 */
package com.solvalor.barcelona.mediaDetail;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.StoryDetailContent;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.ContentElement;
import com.solvalor.barcelona.persistence.model.MediaContentElement;

import java.io.Serializable;
import java.util.List;

/**
 * A media source that reads a stored story back from the key-value store and picks its media.
 * The load fails when nothing is stored under the key or the story lacks the media asked for.
 */
abstract class StoredContentMediaSource implements MediaSource {
    private static final long serialVersionUID = 1L;

    /**
     * Both are checked non-null in the constructor. Together with a subclass's own fields, they
     * are the serialized state.
     */
    private final String storyContentKey;
    private final String databaseCollection;

    StoredContentMediaSource(String storyContentKey, String databaseCollection) {
        this.storyContentKey = Preconditions.checkNotNull(storyContentKey);
        this.databaseCollection = Preconditions.checkNotNull(databaseCollection);
    }

    /** Throws IllegalStateException when the content has no such media. */
    abstract List<MediaContentElement> mediaOf(Content content);

    @Override
    public ListenableFuture<List<MediaContentElement>> loadMedia() {
        ListenableFuture<Serializable> stored = DatabaseManager.sharedInstance().readOrFail(databaseCollection, storyContentKey);
        return Futures.transformAsync(stored, new AsyncFunction<Serializable, List<MediaContentElement>>() {
            @Override
            public ListenableFuture<List<MediaContentElement>> apply(Serializable value) {
                // The stored value is either a StoryDetailContent, which is unwrapped, or is cast
                // to Content. Any other type throws ClassCastException, which fails the future.
                Content content = value instanceof StoryDetailContent ? ((StoryDetailContent) value).getContent() : (Content) value;
                return Futures.immediateFuture(mediaOf(content));
            }
        }, MoreExecutors.directExecutor());
    }

    static ContentElement elementAt(Content content, int position) {
        // Iterables.size walks the elements. With 5 elements, positions 0 to 4 pass, while 5 or -1
        // throw IllegalStateException naming the content id.
        Preconditions.checkState(position >= 0 && position < Iterables.size(content.getContentElements()),
                "No content element at %s in %s", position, content.getId());
        return Iterables.get(content.getContentElements(), position);
    }

    /**
     * Package-private so that subclasses can append their own fields, as the inline sources do
     * with contentPosition.
     */
    MoreObjects.ToStringHelper toStringHelper() {
        return MoreObjects.toStringHelper(this).add("key", storyContentKey).add("collection", databaseCollection);
    }

    @Override
    public String toString() {
        return toStringHelper().toString();
    }
}
