package com.ixvofen.nudge;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Random;

/** Spawns waves from template entities by score band, then moves, animates and draws them. */
public class WaveManager {
    public final ArrayList<Entity> instances = new ArrayList<Entity>();
    private final ArrayList<Band> bands = new ArrayList<Band>();
    private final Random random = new Random();
    private final Entity[] templates;
    private final Screen screen;
    private final boolean gravity;
    private final int strength;
    private int updates = 0;

    private static class Band {
        int from, to, interval;
        Integer[] kinds;
    }

    /**
     * With gravity set, an instance knocked up off the sea falls back: its speedY grows by strength
     * dp on each update, until it leaves the screen through the bottom.
     */
    public WaveManager(Entity[] templates, Screen screen, boolean gravity, int strength) {
        this.templates = templates;
        this.screen = screen;
        this.gravity = gravity;
        this.strength = strength;
    }

    /**
     * While the score is at least from and below to, spawns one wave every interval updates, of a
     * kind drawn from kinds (indexes into the templates; one listed more often comes more often).
     */
    public void addWave(int from, int to, Integer[] kinds, int interval) {
        Band band = new Band();
        band.from = from;
        band.to = to;
        band.kinds = kinds;
        band.interval = interval;
        bands.add(band);
    }

    /** Starts the spawning over: the next update spawns. */
    public void reset() {
        updates = 0;
    }

    public void update() {
        for (Entity template : templates) {
            // Spawned waves share their template's Sprite, so every wave of a kind animates in
            // step.
            template.sprite.elapsed += Screen.FRAME_MS;
        }
        for (Entity e : instances) {
            e.x += e.speedX;
            e.y += e.speedY;
            // A wave resting on the sea with no vertical speed is not pulled. Once knocked up it
            // keeps speeding downward past sea level, so it leaves through the bottom.
            if (gravity && (e.speedY != 0 || e.y < seaLevel(e))) {
                e.speedY += screen.dpToPx(strength);
            }
        }
        // Bands are checked in the order they were added, and only the first match counts. to is
        // exclusive, so a score equal to to falls to the next band. A score in no band spawns
        // nothing.
        for (Band band : bands) {
            if (screen.score >= band.from && screen.score < band.to) {
                // updates counts from reset(), so 0 spawns at once. An interval of 0 throws
                // ArithmeticException.
                if (updates % band.interval == 0) {
                    spawn(templates[band.kinds[random.nextInt(band.kinds.length)]]);
                }
                break;
            }
        }
        // The counter runs even when no band matches, so spawns in a newly reached band are not
        // aligned to when it was entered.
        updates++;
    }

    /** Where a wave rests: on the sea at the bottom of the screen. */
    private float seaLevel(Entity e) {
        return screen.screenHeight() - e.getHeight();
    }

    private void spawn(Entity template) {
        // Each wave starts just past the right edge, resting on the sea. It copies speedX but not
        // speedY.
        Entity wave = new Entity(template.sprite, screen.screenWidth(), seaLevel(template), screen,
                template.follow, template.type);
        wave.speedX = template.speedX;
        instances.add(wave);
    }

    public void draw(Canvas c) {
        for (Entity e : instances) {
            e.draw(c);
        }
    }
}
