package com.solvalor.barcelona.activities;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * A story on the content API, addressed by its id or by its web URL.
 */
public class RemoteStory implements Serializable {
    /**
     * Fixed so that a RemoteStory serialized inside an intent can still be read back.
     */
    private static final long serialVersionUID = 1L;

    public enum RemoteStoryKeyType {
        ID,
        URL
    }

    /**
     * An id or a full web URL, as keyType says.
     */
    private final String key;
    private final RemoteStoryKeyType keyType;
    private final boolean isPushNotification;

    public RemoteStory(final String key, final RemoteStoryKeyType keyType, final boolean isPushNotification) {
        // A null key or key type throws NullPointerException here rather than later when the story
        // is fetched.
        this.key = Preconditions.checkNotNull(key);
        this.keyType = Preconditions.checkNotNull(keyType);
        this.isPushNotification = isPushNotification;
    }

    public String getKey() {
        return key;
    }

    public RemoteStoryKeyType getKeyType() {
        return keyType;
    }

    /** True when the story was opened from a push notification. */
    public boolean isPushNotification() {
        return isPushNotification;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("key", key).add("keyType", keyType)
                .add("isPushNotification", isPushNotification).toString();
    }
}
