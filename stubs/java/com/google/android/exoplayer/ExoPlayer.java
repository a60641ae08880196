/* Stand-in for ExoPlayer 1.x's player type (com.google.android.exoplayer), which no registry serves. */
package com.google.android.exoplayer;

public interface ExoPlayer {

    void release();
}
