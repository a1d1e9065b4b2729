package com.solvalor.barcelona.analytics;

/**
 * Types of content a page view can be logged for.
 */
public enum EventContentType {
    /**
     * Every value needs an entry in EVENT_NAME_FOR_CONTENT_TYPE, since its name becomes Page Type.
     */
    Index,
    Story,
    ScrollingMedia,
    Photo,
    Video
}
