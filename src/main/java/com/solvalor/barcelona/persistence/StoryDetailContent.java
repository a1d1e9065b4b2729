package com.solvalor.barcelona.persistence;

import com.solvalor.barcelona.persistence.model.Content;

/** Content that the story page can show. */
public interface StoryDetailContent {
  /**
   * StoredContentMediaSource unwraps a stored value of this type through this method before it
   * picks the media.
   */
  Content getContent();
}
