package com.ixvofen.nudge;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * A full-screen game activity: it owns the game's view, calls loadAssets() once the view's size is
 * known, then runs a frame loop on the main thread (update(), then drawFrame() on the view's
 * canvas) while the activity is resumed, and hands on touches and the back key.
 */
public class Screen extends Activity {
    /** Milliseconds between two frames: about 30 frames a second. */
    public static final int FRAME_MS = 33;
    /** setMode value: every touch event goes to onTouch. The default mode only sends taps to onTap. */
    public static final int MODE_TOUCH = 1;

    public Activity activity = this;
    /** Name of the app's storage that keeps the high scores. */
    public String scoreSettings = "high_scores";
    public String appKey;
    /** Shift of every entity made with follow set, where it is drawn and touched. */
    public float offsetX, offsetY;
    /** The current game's score, which the WaveManager reads to choose its band. */
    public int score = 0;

    private View view;
    private boolean loaded = false;
    private int mode = 0;
    private boolean debugMode = false;
    private long lastFrame;
    private final Paint debugPaint = new Paint();
    private final Handler frames = new Handler(Looper.getMainLooper());
    /**
     * The frame reposts itself every FRAME_MS. Before assets are loaded it only keeps ticking,
     * with no update and no draw.
     */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (loaded) {
                update();
                // invalidate() leads to onDraw and drawFrame, so each frame runs update() first
                // and drawing second.
                view.invalidate();
            }
            frames.postDelayed(this, FRAME_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new View(this) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                // Size changes can come again later, for example on a resize; the loaded flag
                // keeps loadAssets() to a single call. Zero sizes are skipped because the assets
                // are laid out by the screen's size.
                if (!loaded && w > 0 && h > 0) {
                    loadAssets();
                    loaded = true;
                }
            }

            @Override
            protected void onDraw(Canvas c) {
                if (loaded) {
                    drawFrame(c);
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (loaded) {
                    deliverTouch(event);
                }
                // Returning true keeps the gesture, so ACTION_UP also reaches this view. Without
                // it only ACTION_DOWN would arrive and onTap would never fire. Touches before
                // loading are swallowed.
                return true;
            }
        };
        setContentView(view);
    }

    private void deliverTouch(MotionEvent event) {
        if (mode == MODE_TOUCH) {
            onTouch(event.getX(), event.getY(), event);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            onTap(new PointF(event.getX(), event.getY()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps a resume without a pause from starting a second loop at double
        // rate.
        frames.removeCallbacks(frame);
        frames.post(frame);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused no update or draw runs.
        frames.removeCallbacks(frame);
    }

    @Override
    public void onBackPressed() {
        // Back replaces the default finish; the base handleBack() still exits.
        handleBack();
    }

    public int screenWidth() {
        return view.getWidth();
    }

    public int screenHeight() {
        return view.getHeight();
    }

    public int dpToPx(int dp) {
        // At density 2, 14 dp gives 28 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** Called once, when the screen's size is known. */
    public void loadAssets() {
    }

    /** Called on every frame before drawFrame. */
    public void update() {
    }

    /** Draws the frame rate over the game in debug mode. */
    public void drawFrame(Canvas c) {
        long now = SystemClock.uptimeMillis();
        // The check avoids dividing by zero when two frames fall in the same millisecond. A 33 ms
        // gap shows 1000 / 33 = 30 fps by integer division.
        if (debugMode && now > lastFrame) {
            debugPaint.setColor(Color.RED);
            debugPaint.setTextSize(dpToPx(14));
            c.drawText(1000 / (now - lastFrame) + " fps", dpToPx(4), dpToPx(16), debugPaint);
        }
        // lastFrame is only updated here, so an override that skips super leaves the rate wrong.
        lastFrame = now;
    }

    public void handleBack() {
        exit();
    }

    public void onTap(PointF coord) {
    }

    public void onTouch(float x, float y, MotionEvent event) {
    }

    public void exit() {
        finish();
    }

    /** Chooses which touch callbacks are delivered: MODE_TOUCH for onTouch, any other for onTap. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
