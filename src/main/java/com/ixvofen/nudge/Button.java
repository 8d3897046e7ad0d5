/*
 * Draws the sprite through a multiply colour filter once highlight is called, darkening it toward
 * that colour, until resetHighlight clears the paint.
 */
package com.ixvofen.nudge;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/** An entity that can be tinted while it is pressed. */
public class Button extends Entity {
    private Paint tint;

    public Button(Sprite sprite, float x, float y, Screen screen, boolean follow) {
        super(sprite, x, y, screen, follow);
    }

    @Override
    public void draw(Canvas c) {
        // Before highlight is ever called, tint is null and the sprite is drawn with no paint.
        sprite.draw(c, left(), top(), tint);
    }

    public void highlight(int color) {
        tint = new Paint();
        tint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }

    public void resetHighlight() {
        tint = null;
    }
}
