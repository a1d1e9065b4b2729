package com.solvalor.barcelona.persistence.model;

/** An element that the media screens show: an image or a video. */
public abstract class MediaContentElement extends ContentElement {

  /**
   * This is checked whenever any image or video is deserialized.
   */
  private static final long serialVersionUID = 1L;
}
