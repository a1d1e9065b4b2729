// Stand-in for JW Player's player state.
package com.jwplayer.pub.api;

/**
 * JW Player also has BUFFERING, COMPLETE and ERROR states.
 */
public enum PlayerState { IDLE, PLAYING, PAUSED }
