/*
 * Runs MainGame inside a single Robolectric test so it can be played from the command line: main
 * hands the class to JUnit, and run reads standard input until it ends, acting on one line at a
 * time. After every command the main looper is drained and report prints only what is new since
 * the previous report. The toasts and logs counters serve as cursors across commands and carry
 * over when restart opens a new activity, while finished is reset by open.
 */
package com.ixvofen.seadefense;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;

/**
 * The start command: a device for MainGame under Robolectric, played from lines on standard input:
 * tap X Y, wait MS, back, pause, restart, type TEXT, shot FILE.png. It prints what a device would
 * show: toasts, started activities, the activity finishing and the stand-ins' log lines.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    private ActivityController<MainGame> controller;
    private int toasts, logs;
    private boolean finished;

    public static void main(String[] args) {
        // The Robolectric runner only sets up the Android environment through JUnit, so main runs
        // the test class and exits with 0 only when the test passes.
        System.exit(JUnitCore.runClasses(Device.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Gives every media source a 60 000 ms track with no preparation delay, so the shadowed
        // MediaPlayer has media info for whatever the game loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        open();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // The limit of 2 keeps the rest of the line whole, so type keeps the spaces in its
            // text; a blank line gives an empty command word, which default ignores.
            String[] word = line.trim().split("\\s+", 2);
            switch (word[0]) {
                case "tap":
                    String[] xy = word[1].split("\\s+");
                    tap(controller.get(), Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                    break;
                case "wait":
                    // The looper clock only moves when told to, so this is what runs the frames
                    // Screen posts every FRAME_MS; for example, wait 330 runs about ten frames.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(word[1])));
                    break;
                case "back":
                    key(KeyEvent.ACTION_DOWN);
                    key(KeyEvent.ACTION_UP);
                    break;
                case "pause":
                    // Screen.onPause removes the frame callback and onResume posts it again, so
                    // this exercises losing and regaining focus.
                    controller.pause().resume();
                    break;
                case "restart":
                    // Tears the activity down fully; open then builds a new MainGame, while the
                    // app's stored preferences stay in place for the rest of the run.
                    controller.pause().stop().destroy();
                    open();
                    break;
                case "type":
                    // Fills the first shown EditText in the window and does nothing when none is
                    // shown; type with no text empties the field.
                    EditText field = field(controller.get().getWindow().getDecorView());
                    if (field != null) {
                        field.setText(word.length > 1 ? word[1] : "");
                    }
                    break;
                case "shot":
                    View screen = controller.get().getWindow().getDecorView();
                    // Renders the decor view at its own size into an ARGB bitmap and writes it as
                    // PNG, a format for which the quality argument is ignored.
                    Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                    screen.draw(new Canvas(shot));
                    try (FileOutputStream out = new FileOutputStream(word[1])) {
                        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    break;
                default:
                    if (!word[0].isEmpty()) {
                        System.out.println("unknown command: " + line);
                    }
            }
            // Runs every task that is due now, so the effects of the command are in place before
            // report looks for them.
            shadowOf(Looper.getMainLooper()).idle();
            report();
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(MainGame.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Reset so that the new activity's finishing is reported once.
        finished = false;
        report();
    }

    /** A finger pressed and lifted at x, y on the screen. */
    static void tap(Activity activity, float x, float y) {
        // A down and an up at the same point with no movement; in Screen's default mode only the
        // up reaches onTap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private void key(int action) {
        // Screen overrides onBackPressed, which Activity calls when the back key is released, so
        // both halves are sent.
        controller.get().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
    }

    /** The text field shown on the screen, if any. */
    static EditText field(View view) {
        // Depth-first in child order, returning the first match; isShown is false when the view or
        // any ancestor is hidden, so a name field set to GONE is skipped.
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void report() {
        // Only the latest toast's text is available, so if two toasts appear during one command,
        // only the second is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity removes each intent from the queue, so no intent is printed
        // twice.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started.getAction() + " " + started.getData());
        }
        if (!finished && controller.get().isFinishing()) {
            finished = true;
            System.out.println("the activity finishes");
        }
        // Walks only the log entries added since the last call and prints just the two tags the
        // game's libraries write.
        for (; logs < ShadowLog.getLogs().size(); logs++) {
            ShadowLog.LogItem item = ShadowLog.getLogs().get(logs);
            if (item.tag.equals("AdManager") || item.tag.equals("ReferrerTracker")) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
    }
}
