/*
 * Stand-in for ExoMedia's EMVideoView (com.devbrackets.android.exomedia), which no registry
 * serves: Android's own VideoView plays the video.
 */
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class EMVideoView extends VideoView {

    public EMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
