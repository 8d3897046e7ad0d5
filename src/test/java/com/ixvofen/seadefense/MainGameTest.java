/*
 * Checks MainGame's behaviour through a Robolectric activity that is set up fresh before each
 * test, driving it the way a player would: taps go through the window with Device.tap, the back
 * key through dispatchKeyEvent, and time through the main looper in whole frames of
 * Screen.FRAME_MS. Some tests call update or endGame directly, so the number of steps is exact.
 * State is read from MainGame's public fields, the sound pool and media player shadows, and the
 * log lines tagged AdManager and ReferrerTracker.
 */
package com.ixvofen.seadefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import com.ixvofen.nudge.Entity;
import com.ixvofen.nudge.HighScoreManager;
import com.ixvofen.nudge.Screen;
import com.ixvofen.nudge.WaveManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainGameTest {
    private ActivityController<MainGame> controller;
    private MainGame game;

    @Before
    public void open() {
        // Supplies media info for any source the game's MediaPlayer loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        controller = Robolectric.buildActivity(MainGame.class).setup();
        game = controller.get();
        // setup has already created, started and resumed the activity; one more frame of looper
        // time lets the first posted frame run.
        frames(1);
    }

    private void frames(int n) {
        // Widened to long before multiplying; for example, frames(10) advances 330 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) n * Screen.FRAME_MS));
    }

    private void press(Entity e) {
        // Aims at the entity's centre from its raw x and y. This matches where the entity is drawn
        // only while the screen offset is zero or follow is unset.
        Device.tap(game, e.x + e.getWidth() / 2, e.y + e.getHeight() / 2);
    }

    private void back() {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** PLAY, then the release that dismisses the hint. */
    private void play() {
        press(game.playButton);
        // A release anywhere on the 800 by 480 screen dismisses the hint.
        Device.tap(game, 400, 100);
    }

    private void playToGameOver() {
        play();
        // At most 60 rounds of 10 frames, which is 600 frames or 19.8 s of looper time, stopping
        // as soon as the game is over.
        for (int i = 0; i < 60 && game.gameState != game.stateGameOver; i++) {
            frames(10);
        }
        assertEquals(game.stateGameOver, game.gameState);
    }

    private int adsShown() {
        return ShadowLog.getLogsForTag("AdManager").size();
    }

    @Test
    public void startOpensOnTheMenu() {
        assertEquals(800, game.screenWidth());
        assertEquals(480, game.screenHeight());
        assertEquals(game.stateMenu, game.gameState);
        // Draws one whole frame of the menu into a bitmap to check that it renders without
        // throwing.
        game.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void startSendsTheConversion() {
        // Exactly one conversion is logged for one start.
        assertEquals(1, ShadowLog.getLogsForTag("ReferrerTracker").size());
    }

    @Test
    public void aTappedWaveScoresAndFliesAway() {
        play();
        assertFalse(game.showingHint);
        float dropY = game.drops.get(0).y;
        frames(20);
        // A smaller y means the drop has moved up the screen.
        assertTrue(game.drops.get(0).y < dropY);
        Entity wave = game.waveManager.instances.get(0);
        float seaLevel = wave.y;
        press(wave);
        // A type 0 wave is worth one point, since kind k scores k + 1.
        assertEquals(1, game.score);
        frames(3);
        assertTrue(wave.y < seaLevel);
        frames(40);
        // After rising above the sea, the wave is removed from instances within 40 more frames.
        assertFalse(game.waveManager.instances.contains(wave));
    }

    @Test
    public void eachKindScoresItsPointsAndATapBesideScoresNothing() {
        play();
        frames(20);
        Entity wave = game.waveManager.instances.get(0);
        // Five pixels left of the wave's left edge fails Entity.isTouched, whose first test is x
        // >= left().
        Device.tap(game, wave.x - 5, wave.y + wave.getHeight() / 2);
        assertEquals(0, game.score);
        for (int kind = 0; kind < 5; kind++) {
            wave.type = kind;
            int before = game.score;
            press(wave);
            // The same instance scores again on each press, so kinds 0 to 4 add 1, 2, 3, 4 and 5.
            assertEquals(kind + 1, game.score - before);
        }
    }

    @Test
    public void aMissedWaveEndsTheGameWithTheMissSound() {
        play();
        // Frames are stepped by calling update directly rather than through the looper, so the
        // count is exact.
        game.update();
        Entity wave = game.waveManager.instances.get(0);
        float seaLevel = wave.y;
        while (wave.x >= 0) {
            game.update();
        }
        // An unpressed wave keeps its sea-level y all the way across the screen.
        assertEquals(seaLevel, wave.y, 0);
        assertTrue(shadowOf(game.soundPool).wasResourcePlayed(R.raw.miss));
        // Play goes on for gameOverDelay updates after the miss, and only the last of them ends
        // the game and shows the name field.
        for (int i = 1; i < game.gameOverDelay; i++) {
            game.update();
        }
        assertEquals(game.statePlaying, game.gameState);
        game.update();
        assertEquals(game.stateGameOver, game.gameState);
        assertNotNull(Device.field(game.getWindow().getDecorView()));
    }

    @Test
    public void theTypedNameIsSavedAndListedAfterARestart() {
        playToGameOver();
        // The saved score is the one held when REPLAY is pressed, here 7, under the name typed
        // into the field.
        game.score = 7;
        Device.field(game.getWindow().getDecorView()).setText("Ann");
        press(game.replayButton);
        assertEquals(game.statePlaying, game.gameState);
        // A full restart shows that the list is read back from storage rather than from memory.
        controller.pause().stop().destroy();
        open();
        press(game.scoresButton);
        assertEquals(game.stateScores, game.gameState);
        assertEquals("Ann", game.highScores[0].name);
        assertEquals(7, game.highScores[0].score);
        press(game.backButton);
        assertEquals(game.stateMenu, game.gameState);
    }

    @Test
    public void anEmptiedNameFieldSavesUnderTheDefaultName() {
        playToGameOver();
        // Emptying the field makes the save fall back to the default name, and back from game over
        // returns to the menu.
        Device.field(game.getWindow().getDecorView()).setText("");
        back();
        assertEquals(game.stateMenu, game.gameState);
        assertEquals(game.getString(R.string.player_name), game.scoreBoard.getScores()[0].name);
    }

    @Test
    public void scoresAreListedBestFirstUpToTheScreensRoom() {
        for (int score = 1; score <= HighScoreManager.MAX_SCORES + 1; score++) {
            // For scores 1 to 7, score * 10 % 7 gives 3, 6, 2, 5, 1, 4 and 0. Sorted best first,
            // these are 6 down to 0, and only the top six are kept, so the 0 is dropped.
            game.scoreBoard.addScore(score * 10 % 7, "p" + score);
        }
        HighScoreManager.HighScore[] list = game.scoreBoard.getScores();
        assertEquals(HighScoreManager.MAX_SCORES, list.length);
        for (int i = 1; i < list.length; i++) {
            assertTrue(list[i - 1].score >= list[i].score);
        }
        assertEquals(6, list[0].score);
        assertEquals(1, list[list.length - 1].score);
    }

    @Test
    public void thePauseButtonPausesAndAnyReleaseResumes() {
        play();
        frames(2);
        press(game.pauseButton);
        assertTrue(game.paused);
        // While paused, the button shows the pause icon and the music stops.
        assertSame(game.pauseIcon, game.pauseButton.sprite);
        assertFalse(game.music.isPlaying());
        float x = game.waveManager.instances.get(0).x;
        frames(10);
        // Ten frames pass while paused, yet the wave does not move.
        assertEquals(x, game.waveManager.instances.get(0).x, 0);
        MediaPlayer stopped = game.music;
        Device.tap(game, 400, 100);
        assertFalse(game.paused);
        assertTrue(game.music.isPlaying());
        // Resuming releases the stopped player, leaving it in the END state, and a new one plays.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(stopped).getState());
        controller.pause();
        // Pausing the activity also pauses the game.
        assertTrue(game.paused);
    }

    @Test
    public void theTogglesMuteMusicAndEffects() {
        press(game.musicToggleButton);
        press(game.sfxToggleButton);
        assertSame(game.musicOffIcon, game.musicToggleButton.sprite);
        assertSame(game.sfxOffIcon, game.sfxToggleButton.sprite);
        press(game.playButton);
        // With sound effects off, PLAY makes no click; with music off, no music starts until the
        // toggle turns it back on.
        assertFalse(shadowOf(game.soundPool).wasResourcePlayed(R.raw.click));
        assertFalse(game.music.isPlaying());
        press(game.musicToggleButton);
        assertSame(game.musicOnIcon, game.musicToggleButton.sprite);
        assertTrue(game.music.isPlaying());
    }

    @Test
    public void rateOpensTheStoreOrToastsWhenNothingCan() {
        press(game.rateButton);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.ixvofen.seadefense", store.getDataString());
        // checkActivities(true) makes startActivity fail when no activity can handle the intent,
        // so the second press expects the market_error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        press(game.rateButton);
        assertEquals(game.getString(R.string.market_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backLeavesPlayAndScoresThenClosesTheMenu() {
        play();
        // Back from play and back from the scores list each return to the menu; only back from the
        // menu finishes the activity.
        back();
        assertEquals(game.stateMenu, game.gameState);
        press(game.scoresButton);
        back();
        assertEquals(game.stateMenu, game.gameState);
        assertFalse(game.isFinishing());
        back();
        assertTrue(game.isFinishing());
    }

    @Test
    public void theExitButtonClosesTheApp() {
        press(game.exitButton);
        assertTrue(game.isFinishing());
    }

    @Test
    public void anAdIsShownEveryAdFrequencyGames() {
        int frequency = game.getResources().getInteger(R.integer.ad_frequency);
        // endGame runs frequency + 1 times and must give exactly one ad; after frequency more
        // calls there must be two.
        for (int i = 0; i <= frequency; i++) {
            game.endGame();
        }
        assertEquals(1, adsShown());
        for (int i = 0; i < frequency; i++) {
            game.endGame();
        }
        assertEquals(2, adsShown());
    }

    @Test
    public void wavesSpawnFromTheBandOfTheScore() {
        // Two templates share the rock sprite and differ only in type; there is no gravity.
        WaveManager waves = new WaveManager(new Entity[]{
                new Entity(game.rock, 0, 0, game, true, 0), new Entity(game.rock, 0, 0, game, true, 1)}, game, false, 0);
        waves.addWave(0, 500, new Integer[]{0}, 2);
        waves.addWave(500, 1000, new Integer[]{1}, 2);
        // A score of 499 falls in band [0, 500). Update 0 spawns, since 0 % 2 == 0, and update 1
        // does not, leaving one instance of type 0.
        game.score = 499;
        waves.update();
        waves.update();
        assertEquals(1, waves.instances.size());
        assertEquals(0, waves.instances.get(0).type);
        // A score of 500 moves to the second band, where update 2 spawns a type 1 wave.
        game.score = 500;
        waves.update();
        assertEquals(1, waves.instances.get(1).type);
        // The upper bound is exclusive, so at 1000 no band matches and two updates spawn nothing,
        // keeping the count at 2.
        game.score = 1000;
        waves.update();
        waves.update();
        assertEquals(2, waves.instances.size());
    }
}
