// Stand-in for JW Player's player: holds the video it was given and a state that play and pause move; no playback.
package com.jwplayer.pub.api;

public class JWPlayer {
    private String fileUrl;
    private PlayerState state = PlayerState.IDLE;

    /** Loads a video: keeps its URL and returns to IDLE. */
    public void setup(String fileUrl) {
        this.fileUrl = fileUrl;
        state = PlayerState.IDLE;
    }

    public PlayerState getState() {
        return state;
    }

    public void play() {
        state = PlayerState.PLAYING;
    }

    /** Moves PLAYING to PAUSED; any other state is kept. */
    public void pause() {
        if (state == PlayerState.PLAYING) {
            state = PlayerState.PAUSED;
        }
    }
}
