package com.ixvofen.nudge;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** A sprite at a place on the screen, with a speed and a kind. */
public class Entity {
    public float x, y, speedX, speedY;
    public int type;
    public Sprite sprite;
    final Screen screen;
    /** Whether the entity moves with the screen's offsetX and offsetY. */
    final boolean follow;

    public Entity(Sprite sprite, float x, float y, Screen screen, boolean follow) {
        // Entities made this way have type 0.
        this(sprite, x, y, screen, follow, 0);
    }

    public Entity(Sprite sprite, float x, float y, Screen screen, boolean follow, int type) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
        this.screen = screen;
        this.follow = follow;
        this.type = type;
    }

    public float getWidth() {
        return sprite.getWidth();
    }

    public float getHeight() {
        return sprite.getHeight();
    }

    float left() {
        // Only follow entities shift with the screen's offset; the others stay exactly where x and
        // y say.
        return follow ? x + screen.offsetX : x;
    }

    float top() {
        return follow ? y + screen.offsetY : y;
    }

    public void draw(Canvas c) {
        sprite.draw(c, left(), top());
    }

    /** Whether the event's point lies inside the entity where it is drawn. */
    public boolean isTouched(MotionEvent event) {
        // Tests the drawn place, left() and top(), not x and y, so a shifted entity is hit where
        // it is seen. Points on the edges count as inside.
        return event.getX() >= left() && event.getX() <= left() + getWidth()
                && event.getY() >= top() && event.getY() <= top() + getHeight();
    }
}
