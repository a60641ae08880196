package com.weldanix.sweat;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;

/**
 * A background that cross-fades from each layer to the next and, after the last, back to the
 * first, for as long as it is shown.
 */
public class CyclicTransitionDrawable extends LayerDrawable {

    private final Drawable[] layers;
    private int transitionMillis;
    private int pauseMillis;
    // Uptime at which the cycle started; negative until startTransition.
    private long startTime = -1;

    public CyclicTransitionDrawable(Drawable[] layers) {
        super(layers);
        this.layers = layers;
    }

    /**
     * Starts the cycle: each fade takes transitionMillis, and the layer faded in then stays alone
     * for pauseMillis before the next fade.
     */
    public void startTransition(int transitionMillis, int pauseMillis) {
        this.transitionMillis = transitionMillis;
        this.pauseMillis = pauseMillis;
        startTime = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (startTime < 0) {
            layers[0].draw(canvas);
            return;
        }
        long step = transitionMillis + pauseMillis;
        long elapsed = SystemClock.uptimeMillis() - startTime;
        int from = (int) ((elapsed / step) % layers.length);
        int to = (from + 1) % layers.length;
        long intoStep = elapsed % step;
        int alpha = intoStep < transitionMillis ? (int) (255 * intoStep / transitionMillis) : 255;
        layers[from].draw(canvas);
        layers[to].setAlpha(alpha);
        layers[to].draw(canvas);
        layers[to].setAlpha(255);
        invalidateSelf();
    }
}
