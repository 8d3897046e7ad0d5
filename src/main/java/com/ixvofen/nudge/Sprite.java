package com.ixvofen.nudge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/** A bitmap drawn at a given width, its height kept in proportion; or a strip of animation frames. */
public class Sprite {
    private final Bitmap bitmap;
    private final int frames, columns, frameMs, frameWidth, frameHeight;
    private final float width, height;
    /**
     * Reused on every draw so no rectangles are allocated per frame.
     */
    private final Rect source = new Rect();
    private final RectF target = new RectF();
    /** Milliseconds of animation run so far. */
    long elapsed = 0;

    public Sprite(Bitmap bitmap, float width) {
        // One frame of 1 ms: the index is always 0, a still image.
        this(bitmap, width, 1, 1, 1);
    }

    /** A strip of frames, columns to a row, each shown for frameMs milliseconds in turn. */
    public Sprite(Bitmap bitmap, float width, int frames, int columns, int frameMs) {
        this.bitmap = bitmap;
        this.frames = frames;
        this.columns = columns;
        this.frameMs = frameMs;
        this.width = width;
        frameWidth = bitmap.getWidth() / columns;
        // Rows are frames / columns rounded up: 5 frames in 3 columns is 2 rows, so each frame is
        // half the bitmap's height.
        frameHeight = bitmap.getHeight() / ((frames + columns - 1) / columns);
        // Keeps each frame's proportions: 64×32 frames at width 200 are 100 high.
        this.height = width * frameHeight / frameWidth;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void draw(Canvas c, float x, float y) {
        draw(c, x, y, null);
    }

    void draw(Canvas c, float x, float y, Paint paint) {
        // With frameMs 100, 1350 ms elapsed and 4 frames: 13 % 4 = frame 1. The animation loops.
        int frame = (int) (elapsed / frameMs % frames);
        // Frames are read row by row, left to right.
        int left = frame % columns * frameWidth, top = frame / columns * frameHeight;
        source.set(left, top, left + frameWidth, top + frameHeight);
        target.set(x, y, x + width, y + height);
        c.drawBitmap(bitmap, source, target, paint);
    }
}
