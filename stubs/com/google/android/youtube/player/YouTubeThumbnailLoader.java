// Stand-in for the YouTube Android Player API thumbnail loader: only release, which does nothing here.
package com.google.android.youtube.player;

public class YouTubeThumbnailLoader {
    public void release() {}
}
