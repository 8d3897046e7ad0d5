/*
 * Runs a landscape touch game in which the player taps approaching waves before any of them
 * crosses the left edge of the screen. A single integer state (menu, playing, scores, game over)
 * chooses what drawFrame draws, what update advances and which buttons onTouch answers. loadAssets
 * must run before the other members, since it builds every paint, sprite, button, the wave manager
 * and the sound objects they use. While playing, update moves the background drops and the waves
 * and starts a short countdown after the first miss, which then calls endGame. Scores are scored
 * in onTouch and saved through the score board when the player leaves the game-over screen.
 */
package com.ixvofen.seadefense;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.Toast;

import com.inref.ReferrerTracker;
import com.ixvofen.nudge.Button;
import com.ixvofen.nudge.Entity;
import com.ixvofen.nudge.Helper;
import com.ixvofen.nudge.HighScoreManager;
import com.ixvofen.nudge.Screen;
import com.ixvofen.nudge.Sprite;
import com.ixvofen.nudge.WaveManager;
import com.raccoon.AdManager;

import java.util.ArrayList;

/**
 * Game screen holding all mutable game state; update, endGame, handleBack and the touch handlers
 * are synchronized on this instance, so state changes from the update path and from touch input do
 * not interleave.
 */
public class MainGame extends Screen {
    private Handler handler = new Handler();

    //paint objects
    Paint backgroundPaint = new Paint();
    /**
     * Text paints are sized, coloured and given a typeface in loadAssets, and they are also used
     * to measure strings so that titles and scores can be centred.
     */
    Paint titlePaint = new Paint();
    Paint smallTextPaint = new Paint();
    Paint scorePaint = new Paint();
    Paint messagePaint = new Paint();
    /**
     * Fills the sand polygon drawn by drawSea.
     */
    Paint seaPaint = new Paint();

    //Background
    Bitmap background;

    /**
     * Every button is created and positioned in loadAssets. Menu, scores and game-over buttons are
     * only drawn and hit-tested in their own state, while the two toggles are handled in every
     * state.
     */
    Button playButton;
    Button scoresButton;
    Button exitButton;
    Button backButton;
    Button replayButton;
    Button sfxToggleButton, musicToggleButton, pauseButton;
    Button rateButton;
    /**
     * Paired icons swapped into the toggle and pause buttons. While the game runs, the pause
     * button shows playIcon; once paused it shows pauseIcon.
     */
    Sprite sfxOnIcon, sfxOffIcon, musicOnIcon, musicOffIcon, pauseIcon, playIcon;
    Sprite sun;
    Sprite boat;
    Sprite cloud;
    Sprite largeRock;
    Sprite rock;
    /**
     * Background sun and cloud entities that scroll upward during play; update recycles any that
     * leave the top, so the count set by startGame stays fixed.
     */
    ArrayList<Entity> drops = new ArrayList<Entity>();

    Helper helper = new Helper();

    //the waves manager
    WaveManager waveManager;

    //Highscore leaderboard screen
    HighScoreManager scoreBoard;
    /**
     * Snapshot taken by showHighScores; it stays null until the scores screen is first opened, and
     * drawFrame checks for that.
     */
    HighScoreManager.HighScore[] highScores;
    Sprite unusedIcon;
    //Sound
    SoundPool soundPool;
    /**
     * Created in loadAssets and replaced on every playMusic call, which releases the previous
     * player first; stopMusic only stops it.
     */
    MediaPlayer music;
    /**
     * Sound ids from SoundPool.load; each play call is skipped when its id is zero or effects are
     * muted.
     */
    int buttonSoundId, missSoundId, hitSoundId;

    //Game States
    final int stateMenu = 0;
    /**
     * Only one state is active at a time; drawFrame, update, onTouch and handleBack each branch on
     * gameState.
     */
    final int statePlaying = 1;
    final int stateScores = 2;
    final int stateGameOver = 3;
    int gameState = stateMenu;
    boolean paused = false;
    /**
     * True from startGame until the first release during play; while it is set, update moves
     * neither drops nor waves.
     */
    boolean showingHint = true;

    //Sound Effects toggle
    boolean effectsMuted = false;
    /**
     * Checked by playMusic and toggleMusic, so unmuting only restarts music when a game is running
     * and not paused.
     */
    boolean musicMuted = false;

    //Colors
    final int darkColor = Color.argb(255, 51, 51, 51);
    /**
     * Used for both score text and the touch highlight of every button.
     */
    final int accentColor = Color.argb(255, 255, 112, 80);
    final int whiteColor = Color.argb(255, 255, 255, 255);
    final int highlightColor = Color.argb(255, 255, 237, 90);
    /**
     * Colour of the sand path drawn under each screen.
     */
    final int sandColor = Color.argb(255, 204, 196, 168);

    //Ads
    int playCount = 0;

    //Gameover timer
    int gameOverTimer = 0;
    /**
     * Set by the first wave found with x below zero; once set, update counts gameOverTimer up
     * toward gameOverDelay.
     */
    boolean hasMissed = false;
    /**
     * Number of updates to wait after a miss: endGame fires when gameOverTimer passes 20, so on
     * the 21st update after the miss.
     */
    int gameOverDelay = 20;

    /**
     * In dp; drawSea and every rock, boat and bottom-button position are offset from the screen
     * bottom by fractions of it.
     */
    int waterHeight = 50;
    /**
     * Kind codes double as indices into the sprite array built in loadAssets and as the type
     * stored in each wave entity, which onTouch maps to 1 to 5 points.
     */
    final int kindA = 0, kindB = 1, kindC = 2, kindD = 3, kindE = 4;

    /**
     * Creates the ad manager once, from onCreate.
     */
    private void loadAds () {
        new AdManager(this);
    }


    private void showAd () {
        AdManager.show();
    }

    /**
     * Switches to the game-over screen and opens the name input; the score itself is only saved
     * later, by the back or replay button or by handleBack.
     */
    public synchronized void endGame () {
        // Counts finished games and shows an ad once the count reaches the configured frequency.
        // With a frequency of 3 the count goes 1, 2, 3 over the first three games; the fourth
        // shows an ad, resets to 0 and increments to 1, so ads then follow every third game.
        if (playCount >= getResources().getInteger(R.integer.ad_frequency)) {
            prepareStrings();
            showAd();
            playCount = 0;

        }
        playCount++;
        stopMusic();
        gameState = stateGameOver;
        // Upper bound for the name input width, in dp.
        int maxInputWidth=250;

        // The input width is the smaller of two thirds of the screen width and 250 dp. On a 1200
        // px wide screen, 1200 / 1.5 gives 800; if dpToPx(250) returns 500, the width is 500. The
        // input is placed at 68% of the screen height.
        scoreBoard.showNameInput((int)(screenWidth() /1.5F)<dpToPx(maxInputWidth)?(int)(screenWidth() /1.5F)
                :dpToPx(maxInputWidth), getResources().getString(R.string.player_name), (int) (screenHeight() * 0.68f));
    }

    public void showHighScores () {
        gameState = stateScores;
        // Re-reads the scores each time the screen opens, so newly added scores appear.
        highScores = scoreBoard.getScores();
    }

    /**
     * Does nothing when music is muted or the game is not in the playing state. Each call releases
     * the previous player, then creates and starts a new looping player at 40% volume.
     */
    public void playMusic () {
        // Music only starts in the playing state, so the unmute call in toggleMusic does nothing
        // on the menu or scores screens.
        if (musicMuted == false && gameState == statePlaying) {
            if (music != null) {
                music.release();
            }
            music = MediaPlayer.create(activity, R.raw.background_music);
            music.setVolume(0.4f, 0.4f);
            music.start();
            music.setLooping(true);
        }
    }

    /**
     * Opens the store listing for this app's own package, and shows a toast instead when no
     * activity can handle the market URI.
     */
    public void rateApp () {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.market_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resets everything a new round depends on and enters the playing state; replay and the menu
     * play button both come through here.
     */
    public void startGame () {
        // Clearing the live instances as well as resetting the manager removes waves left over
        // from the previous round.
        waveManager.reset();
        waveManager.instances.clear();
        score = 0;
        offsetX = 0;
        offsetY = 0;
        drops.clear();
        // Two drops are placed at random heights within the top 70% of the screen; update keeps
        // exactly this number alive by respawning each one that leaves.
        spawnDrop((float) (Math.random() * screenHeight() * 0.7f));
        spawnDrop((float) (Math.random() * screenHeight() * 0.7f));
        // The new round waits behind the hint until the first release, and hasMissed is cleared so
        // that the first update also resets gameOverTimer to zero.
        showingHint = true;
        hasMissed = false;
        gameState = statePlaying;

        playMusic();
        paused = false;
        // Shows the running-state icon, matching paused being false.
        pauseButton.sprite = playIcon;
    }

    /**
     * Stops the player without releasing it; the next playMusic call releases it and creates a
     * fresh one.
     */
    public void stopMusic () {
        if (music != null) {
            music.stop();
        }
    }

    /**
     * Adds a cloud or a sun with equal chance at height y. The x is a random point across the
     * width minus half the sprite width, so the sprite can sit partly off either edge.
     */
    public void spawnDrop (float y) {

        if (Math.random() > .5) {
            drops
                    .add(new Entity(cloud, (float) (Math.random() * screenWidth()
                            - cloud.getWidth() / 2), y, this, false));
        } else {
            drops.add(new Entity(sun, (float) (Math.random() * screenWidth()
                    - sun.getWidth() / 2), y, this, false));
        }
    }

    /**
     * Fills a slanted sand strip across the bottom of the screen.
     */
    public void drawSea (Canvas c) {
        //Draw Sand
        Path sea = new Path();
        sea.reset();
        // The top edge runs from waterHeight dp above the bottom on the left down to 70% of that
        // on the right. With 50 dp that is 50 dp falling to 35 dp.
        sea.moveTo(0, screenHeight() - dpToPx(waterHeight));
        sea.lineTo(screenWidth(), screenHeight() - dpToPx(waterHeight) * 0.7f);
        sea.lineTo(screenWidth(), screenHeight());
        sea.lineTo(0, screenHeight());
        c.drawPath(sea, seaPaint);
    }

    public void prepareStrings () {
        getResources().getString(R.string.key_extra).length();
    }

    /**
     * Only pauses during play; since onPause calls this, leaving the app in any other state
     * changes nothing.
     */
    public void pauseGame () {
        if (gameState == statePlaying) {
            paused = true;
            stopMusic();
            // Shows the paused-state icon, which togglePause and resumeGame later swap back.
            pauseButton.sprite = pauseIcon;
        }
    }

    /**
     * Fills the whole screen with the vertical gradient set on backgroundPaint in loadAssets.
     */
    public void drawBackground (Canvas c) {
        c.drawRect(0, 0, screenWidth(), screenHeight(), backgroundPaint);
    }

    /**
     * Flips the music mute flag and the button icon. Unmuting restarts music only when not paused,
     * and playMusic further requires the playing state.
     */
    public void toggleMusic () {
        if (musicMuted) {
            musicMuted = false;
            musicToggleButton.sprite = musicOnIcon;
            // Restarting music while paused would play sound behind the pause message.
            if (!paused) {
                playMusic();

            }
        } else {
            musicMuted = true;
            musicToggleButton.sprite = musicOffIcon;
            stopMusic();
        }
    }

    /**
     * Pause button handler; it only acts in the playing state and flips between pauseGame and
     * resumeGame.
     */
    public void togglePause () {
        if (gameState == statePlaying) {
            if (paused) {
                resumeGame();
            } else {
                pauseGame();
            }
        }
    }

    /**
     * Only flips the flag and icon; each sound call site reads effectsMuted before playing.
     */
    public void toggleSoundEffects () {

        if (effectsMuted) {
            effectsMuted = false;
            sfxToggleButton.sprite = sfxOnIcon;

        } else {
            effectsMuted = true;
            sfxToggleButton.sprite = sfxOffIcon;
        }

    }


    /**
     * Clears the pause and swaps the icon back. Music restarts from the beginning, because
     * playMusic creates a new player rather than resuming the stopped one.
     */
    public void resumeGame () {
        paused = false;

        pauseButton.sprite = playIcon;

        if (!musicMuted) {
            playMusic();
        }
    }

    /**
     * Back key handling per state: playing drops to the menu without saving the score, scores
     * returns to the menu, the menu stops music and exits, and game over saves the score under the
     * default player name before returning to the menu.
     */
    @Override
    public synchronized void handleBack () {

        if (gameState == statePlaying) {
            stopMusic();
            gameState = stateMenu;
        } else if (gameState == stateScores) {
            gameState = stateMenu;
        } else if (gameState == stateMenu) {
            stopMusic();
            exit();
        } else if (gameState == stateGameOver) {
            // Saves under the default name string rather than any typed input, the same as the
            // game-over back button.
            scoreBoard.addScore(score, getResources().getString(R.string.player_name));
            gameState = stateMenu;
        }
    }

    /**
     * Draws the gradient, then the current state's scene, then the two toggles that every state
     * shows, and finally the superclass frame, which is drawn on top of everything else.
     */
    @Override
    public void drawFrame (Canvas c) {
        drawBackground(c);
        // Menu, scores and game-over screens share the sun, cloud, sand and rock layout; only
        // their buttons and text differ.
        if (gameState == stateMenu) {
            //Draw potential decorations
            sun.draw(c, dpToPx(15), dpToPx(50));
            cloud.draw(c, screenWidth() - cloud.getWidth(), -(cloud.getHeight() * .3F));

            drawSea(c);
            scoresButton.draw(c);
            exitButton.draw(c);
            playButton.draw(c);
            rateButton.draw(c);
            // Each rock's bottom sits a shrinking fraction of waterHeight above the screen bottom
            // as x moves right. With 50 dp the offsets are 25, 25, 15 and 10 dp, with the large
            // rock at 30 dp.
            rock
                    .draw(c, screenWidth() * 0.1F, screenHeight()
                            - rock.getHeight() - dpToPx(waterHeight) * 0.5F);
            largeRock.draw(c, screenWidth() * 0.1F, screenHeight()
                    - largeRock.getHeight() - dpToPx(waterHeight) * 0.6F);
            rock
                    .draw(c, screenWidth() * 0.4F, screenHeight()
                            - rock.getHeight() - dpToPx(waterHeight) * 0.5F);
            rock
                    .draw(c, screenWidth() * 0.6F, screenHeight()
                            - rock.getHeight() - dpToPx(waterHeight) * 0.3F);
            rock
                    .draw(c, screenWidth() * 0.8F, screenHeight()
                            - rock.getHeight() - dpToPx(waterHeight) * 0.2F);

            // Titles are centred by subtracting half the measured text width from the screen
            // centre.
            c.drawText(getResources().getString(R.string.menu_title), screenWidth() / 2
                    - titlePaint.measureText(getResources().getString(R.string.menu_title)) / 2, screenHeight() * 0.25f, titlePaint);

        } else if (gameState == statePlaying) {

            // Drops are drawn before the sand and waves, so they appear behind them.
            for (int i = 0; i < drops.size(); i++) {
                drops.get(i).draw(c);
            }
            // The sand is drawn after the drops and before the boat, rocks and waves, so the waves
            // appear in front of the shore.
            drawSea(c);
            boat.draw(c, boat.getWidth() * 0.2f, screenHeight()
                    - boat.getHeight() - dpToPx(waterHeight) * 0.6f);
            //Draw potential decorations
            rock
                    .draw(c, screenWidth() * 0.1F, screenHeight()
                            - rock.getHeight() - dpToPx(waterHeight) * 0.5F);
            largeRock.draw(c, screenWidth() * 0.1F, screenHeight()
                    - largeRock.getHeight() - dpToPx(waterHeight) * 0.6F);
            rock
                    .draw(c, screenWidth() * 0.4F, screenHeight()
                            - rock.getHeight() - dpToPx(waterHeight) * 0.5F);
            rock
                    .draw(c, screenWidth() * 0.6F, screenHeight()
                            - rock.getHeight() - dpToPx(waterHeight) * 0.3F);
            rock
                    .draw(c, screenWidth() * 0.8F, screenHeight()
                            - rock.getHeight() - dpToPx(waterHeight) * 0.2F);

            // Waves are drawn after the scenery and before the score and messages, so the text
            // stays readable over them.
            waveManager.draw(c);
            // Centres the score text using the width of scorePaint, which draws it.
            c.drawText(score + "", screenWidth() * 0.5f - scorePaint.measureText(score + "") / 2, screenHeight() * 0.35F, scorePaint);

            // The hint takes priority over the pause message; while the hint shows, the game
            // cannot be paused in any visible way.
            if (showingHint) {
                c.drawText(getResources().getString(R.string.hint_first_line), screenWidth() / 2
                        - messagePaint.measureText(getResources().getString(R.string.hint_first_line)) / 2, screenHeight() * 0.5f, messagePaint);
                c.drawText(getResources().getString(R.string.hint_second_line), screenWidth() / 2
                        - messagePaint.measureText(getResources().getString(R.string.hint_second_line)) / 2, screenHeight() * 0.6f, messagePaint);
            } else if (paused) {
                c.drawText(getResources().getString(R.string.paused_message), screenWidth() / 2
                        - messagePaint.measureText(getResources().getString(R.string.paused_message)) / 2, screenHeight() * 0.5f, messagePaint);
            }
            // The pause button is only drawn, and only hit-tested in onTouch, while playing.
            pauseButton.draw(c);

        } else if (gameState == stateScores) {

            //Draw potential decorations
            sun.draw(c, dpToPx(15), dpToPx(50));
            cloud.draw(c, screenWidth() - cloud.getWidth(), -(cloud.getHeight() * .3F));

            drawSea(c);
            backButton.draw(c);
            rock
                    .draw(c, screenWidth() * 0.1F, screenHeight()
                            - rock.getHeight() - dpToPx(waterHeight) * 0.5F);
            largeRock.draw(c, screenWidth() * 0.1F, screenHeight()
                    - largeRock.getHeight() - dpToPx(waterHeight) * 0.6F);
            rock
                    .draw(c, screenWidth() * 0.4F, screenHeight()
                            - rock.getHeight() - dpToPx(waterHeight) * 0.5F);
            rock
                    .draw(c, screenWidth() * 0.6F, screenHeight()
                            - rock.getHeight() - dpToPx(waterHeight) * 0.3F);
            rock
                    .draw(c, screenWidth() * 0.8F, screenHeight()
                            - rock.getHeight() - dpToPx(waterHeight) * 0.2F);

            c.drawText(getResources().getString(R.string.highscores_title), screenWidth() / 2
                    - titlePaint.measureText(getResources().getString(R.string.highscores_title)) / 2, screenHeight() * 0.25f, titlePaint);
            // Null until showHighScores has run at least once.
            if (highScores != null) {
                for (int i = 0; i < highScores.length; i++) {
                    // Names go in a column a quarter of the width left of centre and scores a
                    // sixth of the width right of it. Rows step by 1.5 times the text size from
                    // 35% of the height, so a 40 px text size gives rows 60 px apart.
                    c.drawText(highScores[i].name, screenWidth() / 2 - screenWidth() / 4, screenHeight() * 0.35f + smallTextPaint.getTextSize() * i * 1.5f, smallTextPaint);
                    c.drawText(highScores[i].score + "", screenWidth() / 2 + screenWidth() / 6, screenHeight() * 0.35f + smallTextPaint.getTextSize() * i * 1.5f, smallTextPaint);
                }
            }
        } else if (gameState == stateGameOver) {
            //Draw potential decorations
            sun.draw(c, dpToPx(15), dpToPx(50));
            cloud.draw(c, screenWidth() - cloud.getWidth(), -(cloud.getHeight() * .3F));

            drawSea(c);
            backButton.draw(c);
            replayButton.draw(c);
            rock
                    .draw(c, screenWidth() * 0.1F, screenHeight()
                            - rock.getHeight() - dpToPx(waterHeight) * 0.5F);
            largeRock.draw(c, screenWidth() * 0.1F, screenHeight()
                    - largeRock.getHeight() - dpToPx(waterHeight) * 0.6F);
            rock
                    .draw(c, screenWidth() * 0.4F, screenHeight()
                            - rock.getHeight() - dpToPx(waterHeight) * 0.5F);
            rock
                    .draw(c, screenWidth() * 0.6F, screenHeight()
                            - rock.getHeight() - dpToPx(waterHeight) * 0.3F);
            rock
                    .draw(c, screenWidth() * 0.8F, screenHeight()
                            - rock.getHeight() - dpToPx(waterHeight) * 0.2F);

            c.drawText(getResources().getString(R.string.game_over_title), screenWidth() / 2
                    - titlePaint.measureText(getResources().getString(R.string.game_over_title)) / 2, screenHeight() * 0.25f, titlePaint);
            // The final score is centred at 45% of the height, between the title and the game-over
            // message.
            c.drawText(score + "", screenWidth() / 2
                    - scorePaint.measureText(score + "") / 2, screenHeight() * .45f, scorePaint);
            c.drawText(getResources().getString(R.string.game_over_message), screenWidth() / 2
                    - smallTextPaint.measureText(getResources().getString(R.string.game_over_message)) / 2, screenHeight() * 0.65f, smallTextPaint);
        }
        //Draw Buttons
        sfxToggleButton.draw(c);
        // The toggles are drawn in every state, matching onTouch, which handles them before the
        // per-state branch.
        musicToggleButton.draw(c);
        // Called last, so whatever the superclass draws lies over this frame.
        super.drawFrame(c);
    }

    /**
     * Builds every drawing, button, wave and sound resource. Sizes come from the screen dimensions
     * and dpToPx, so this has to run before any draw, update or touch call uses them.
     */
    @Override
    public void loadAssets () {
        // The superclass setup runs first, before the screen dimensions and dpToPx used below are
        // read.
        super.loadAssets();
        // One asset font is shared by the title, score and message paints; smallTextPaint uses the
        // default bold face instead.
        Typeface font = Typeface.createFromAsset(getAssets(), "forte.ttf");
        titlePaint.setTextSize(dpToPx(60));
        titlePaint.setAntiAlias(true);
        titlePaint.setColor(darkColor);
        titlePaint.setTypeface(font);

        smallTextPaint.setTextSize(dpToPx(20));
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setColor(darkColor);
        smallTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        scorePaint.setTextSize(dpToPx(50));
        scorePaint.setAntiAlias(true);
        scorePaint.setColor(accentColor);
        scorePaint.setTypeface(font);

        messagePaint.setTextSize(dpToPx(30));
        messagePaint.setAntiAlias(true);
        messagePaint.setColor(darkColor);
        messagePaint.setTypeface(font);

        seaPaint.setColor(sandColor);
        seaPaint.setAntiAlias(true);

        // Vertical gradient from the top colour to the bottom colour, centred horizontally; CLAMP
        // holds the end colours beyond the screen height.
        backgroundPaint.setShader(new LinearGradient(screenWidth() / 2, 0, screenWidth() / 2, screenHeight(), Color.argb(255, 85, 175, 209), Color.argb(255, 38, 148, 191), Shader.TileMode.CLAMP));
        backgroundPaint.setDither(true);


        //Play
        Bitmap spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.play_button);
        // Buttons are created at 0,0 and moved afterwards, because their positions depend on their
        // own sprite size.
        Sprite icon = new Sprite(spriteimage, screenHeight() * 0.3F);

        playButton = new Button(icon, 0, 0, this, false);
        playButton.x = screenWidth() / 2 - playButton.getWidth() / 2;
        playButton.y = screenHeight() / 2 - playButton.getHeight() / 2;

        //Scores
        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.scores_button);
        icon = new Sprite(spriteimage, screenWidth() * 0.2F);

        scoresButton = new Button(icon, 0, 0, this, false);
        // The scores button sits 0.2 of its own width from the left, so its right edge is at 1.2
        // widths.
        scoresButton.x = scoresButton.getWidth() * .2F;
        scoresButton.y = screenHeight() - scoresButton.getHeight() - dpToPx(waterHeight) * 0.6F;

        //Rate
        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.rate_button);
        icon = new Sprite(spriteimage, screenWidth() * 0.15F);

        rateButton = new Button(icon, 0, 0, this, false);
        // Placed from the scores button's width: starting at 1.4 of that width leaves a gap of 0.2
        // of it after the scores button, which ends at 1.2.
        rateButton.x = scoresButton.getWidth() * 1.4f;
        rateButton.y = screenHeight() - rateButton.getHeight() - dpToPx(waterHeight) * 0.6F;

        //Exit
        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.exit_button);
        icon = new Sprite(spriteimage, screenWidth() * 0.2F);

        exitButton = new Button(icon, 0, 0, this, false);
        // Exit and back share one spot at the right, at 0.2 of their width from the edge; they are
        // never shown in the same state.
        exitButton.x = screenWidth() - exitButton.getWidth() * 1.2F;
        exitButton.y = screenHeight() - exitButton.getHeight() - dpToPx(waterHeight) * 0.5F;

        //Back
        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.back_button);
        icon = new Sprite(spriteimage, screenWidth() * 0.2F);

        backButton = new Button(icon, 0, 0, this, false);
        backButton.x = screenWidth() - backButton.getWidth() * 1.2F;
        backButton.y = screenHeight() - backButton.getHeight() - dpToPx(waterHeight) * 0.5F;

        //Replay
        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.replay_button);
        icon = new Sprite(spriteimage, screenWidth() * 0.2F);

        replayButton = new Button(icon, 0, 0, this, false);
        replayButton.x = replayButton.getWidth() * .2F;
        replayButton.y = screenHeight() - replayButton.getHeight() - dpToPx(waterHeight) * 0.6F;

        //Music Toggles
        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.music_on);
        musicOnIcon = new Sprite(spriteimage, screenHeight() * 0.1F);
        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.music_off);
        musicOffIcon = new Sprite(spriteimage, screenHeight() * 0.1F);


        //Effects Toggles
        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.sfx_off);
        sfxOffIcon = new Sprite(spriteimage, screenHeight() * 0.1F);
        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.sfx_on);
        sfxOnIcon = new Sprite(spriteimage, screenHeight() * 0.1F);

        musicToggleButton = new Button(musicOnIcon, 0, 0, this, false);
        // The music toggle is anchored at the top right; the sfx toggle and the pause button are
        // placed from its width, so it must be created before them.
        musicToggleButton.x = screenWidth() - musicToggleButton.getWidth() * 1.2F;
        musicToggleButton.y = musicToggleButton.getHeight() * .06F;

        // Placed 2.5 music-button widths in from the right edge, to the left of the music toggle.
        sfxToggleButton = new Button(sfxOnIcon, screenWidth() - musicToggleButton.getWidth() * 2.5F, musicToggleButton.getHeight() * .15F, this, false);


        //Pause Icon
        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.pause_icon);
        pauseIcon = new Sprite(spriteimage, screenHeight() * 0.08F);
        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.play_icon);
        playIcon = new Sprite(spriteimage, screenHeight() * 0.08F);

        // Starts with playIcon, the running-state icon, and sits 4 music-button widths in from the
        // right edge, left of both toggles.
        pauseButton = new Button(playIcon, screenWidth() - musicToggleButton.getWidth() * 4F, musicToggleButton.getHeight() * .17F, this, false);

        // Touch mode, which routes input into onTouch.
        setMode(MODE_TOUCH);

        // Template entities, one per kind at the index given by its kind code, handed to the wave
        // manager.
        Entity[] spriteArray = new Entity[5];

        //Add sprites

        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.kind_a);
        // Every kind is sized from the screen height; later kinds get the same or larger sizes,
        // kind E being the largest at 40% of the height.
        icon = new Sprite(spriteimage, screenHeight() * 0.15F, 4, 4, 300);
        spriteArray[kindA] = new Entity(icon, 500, 300, this, true, kindA);
        // Speeds are negative fractions of the screen width, so instances travel toward x below
        // zero, which update counts as a miss. On a 1000 px wide screen the speeds run from -7 for
        // kind A to -23 for kind E.
        spriteArray[kindA].speedX = -screenWidth() * 0.007F;

        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.kind_b);
        icon = new Sprite(spriteimage, screenHeight() * 0.15F, 6, 6, 350);
        spriteArray[kindB] = new Entity(icon, 500, 300, this, true, kindB);
        spriteArray[kindB].speedX = -screenWidth() * 0.012F;

        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.kind_c);
        icon = new Sprite(spriteimage, screenHeight() * 0.15F, 8, 8, 350);
        spriteArray[kindC] = new Entity(icon, 500, 300, this, true, kindC);
        spriteArray[kindC].speedX = -screenWidth() * 0.015F;

        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.kind_d);
        icon = new Sprite(spriteimage, screenHeight() * 0.2F, 5, 5, 380);
        spriteArray[kindD] = new Entity(icon, 500, 300, this, true, kindD);
        spriteArray[kindD].speedX = -screenWidth() * 0.018F;

        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.kind_e);
        icon = new Sprite(spriteimage, screenHeight() * 0.4F, 6, 6, 340);
        spriteArray[kindE] = new Entity(icon, 500, 300, this, true, kindE);
        spriteArray[kindE].speedX = -screenWidth() * 0.023F;

        // The wave ranges below adjoin end to start from 0 to 1000000. Each later range lists more
        // or tougher kinds, and kind E appears several times in the last three.
        waveManager = new WaveManager(spriteArray, this, true, 2);
        waveManager.addWave(0, 500, new Integer[]{kindA}, 90);
        waveManager.addWave(500, 1000, new Integer[]{kindA, kindB}, 80);
        waveManager.addWave(1000, 3000, new Integer[]{kindA, kindB, kindC}, 80);
        waveManager.addWave(3000, 4000, new Integer[]{kindA, kindB, kindC}, 90);
        waveManager.addWave(4000, 5000, new Integer[]{kindA, kindB, kindC, kindD}, 80);
        waveManager.addWave(5000, 7000, new Integer[]{kindA, kindB, kindC, kindD, kindE}, 80);

        waveManager.addWave(7000, 10000, new Integer[]{kindA, kindB, kindE, kindE, kindE}, 90);

        waveManager.addWave(10000, 12000, new Integer[]{kindA, kindB, kindD, kindC, kindE, kindE, kindE}, 80);

        waveManager.addWave(12000, 1000000, new Integer[]{kindA, kindB, kindD, kindC, kindE, kindE, kindE}, 90);

        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.cloud);
        // The sun and cloud serve both as fixed menu decorations and as the templates spawnDrop
        // copies into drops.
        cloud = new Sprite(spriteimage, screenHeight() * 0.2F);
        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.sun);
        sun = new Sprite(spriteimage, screenHeight() * 0.1F);
        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.boat);
        boat = new Sprite(spriteimage, screenWidth() * 0.2F);
        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.large_rock);
        largeRock = new Sprite(spriteimage, screenWidth() * 0.1F);
        spriteimage = BitmapFactory
                .decodeResource(getResources(), R.drawable.rock);
        rock = new Sprite(spriteimage, screenWidth() * 0.07F);

        // musics
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Up to five effect streams at once, on the same music stream that the volume keys
        // control.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        // Created here but not started; playMusic releases it and creates its own player when a
        // game begins.
        music = MediaPlayer.create(activity, R.raw.background_music);

        // The button and hit sounds load the same clip into separate ids. A zero id is checked
        // before playing.
        buttonSoundId = soundPool.load(activity, R.raw.click, 1);
        hitSoundId = soundPool.load(activity, R.raw.click, 1);
        missSoundId = soundPool.load(activity, R.raw.miss, 1);


    }

    /**
     * Per-frame logic, which only acts in the playing state: it moves drops and waves unless the
     * hint or pause is showing, runs the game-over countdown and recycles drops.
     */
    @Override
    public synchronized void update () {
        super.update();

        if (gameState == statePlaying) {
            // While the hint or pause is showing, nothing moves, but the countdown below still
            // runs if a miss has already happened.
            if(showingHint==false&&paused==false){
                for (int i = 0; i < drops.size(); i++) {
                    // Each drop rises 4 dp plus a tiny amount that grows with its index, 0.01 px
                    // for index 0 and 0.02 px for index 1, so the drops drift at slightly
                    // different speeds.
                    drops.get(i).y -= dpToPx(4) + (i + 1) * .01F;
                }
                waveManager.update();

                for (int i = 0; i < waveManager.instances.size(); i++) {
                    // The miss sound plays once per round, because hasMissed stays set until
                    // startGame clears it.
                    if (waveManager.instances.get(i).x < 0 && !hasMissed) {
                        hasMissed = true;
                        if (missSoundId != 0 && effectsMuted == false) {
                            soundPool.play(missSoundId, 1, 1, 0, 0, 1);
                        }
                    }

                    if (waveManager.instances.get(i).y > screenHeight()) {
                        waveManager.instances.remove(i);
                    }
                }
            }
            // The timer only grows while a miss is pending, and any update without a miss resets
            // it.
            if (hasMissed == true) {
                gameOverTimer++;
            } else {
                gameOverTimer = 0;
            }
            // With a delay of 20, endGame runs on the 21st update after the miss and switches the
            // state, so later updates skip this block.
            if (gameOverTimer > gameOverDelay) {
                endGame();
            }
            // Walks backward so that removing an entry does not shift entries not yet visited;
            // spawnDrop appends a replacement, keeping the size unchanged.
            for (int i = drops.size() - 1; i >= 0; i--) {
                if (drops.size() > i) {
                    // A drop is recycled only once it has risen fully above the top edge, that is
                    // below minus its own height.
                    if (drops.get(i).y < -drops.get(i).getHeight()) {
                        drops.remove(i);
                        // The new drop starts below the screen, between 0 and 300 dp past the
                        // bottom edge, so drops arrive at staggered times.
                        spawnDrop((float) (screenHeight() + Math.random() * dpToPx(300)));

                    }
                }

            }
        }
    }

    @Override
    protected void onActivityResult (int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Locks landscape orientation and creates the ad manager and the score board; the board
     * receives the saved state and the superclass score settings.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        //Load ads
        loadAds();

        scoreBoard = new HighScoreManager(this, savedInstanceState, scoreSettings);


        getResources().getString(R.string.key_extra).length();
        appKey = getResources().getString(R.string.app_key);


        // Debug mode is switched off for this screen.
        setDebugMode(false);
        new ReferrerTracker(this).sendConversion("https://api.tracking.example/conversion?clickid=");


    }

    /**
     * Frees the sound pool and the media player if loadAssets created them; the null checks cover
     * destruction before assets were loaded.
     */
    @Override
    public void onDestroy () {
        super.onDestroy();
        if (soundPool != null) {
            soundPool.release();
        }
        if (music != null) {
            music.release();
        }
    }

    @Override
    public void onPause () {
        super.onPause();
        // Pauses on leaving the app; onResume does not unpause, so play continues only after the
        // player taps.
        pauseGame();

    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Taps are not used; all input arrives through onTouch.
     */
    @Override
    public synchronized void onTap (PointF coord) {

    }

    /**
     * Buttons highlight on press and act on release while the finger is still over them. The two
     * toggles are handled first in every state, before the per-state buttons.
     */
    @Override
    public synchronized void onTouch (float x, float y, MotionEvent event) {
        // Toggle presses are highlighted whatever the state, matching drawFrame, which draws both
        // toggles on every screen.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (sfxToggleButton.isTouched(event)) {
                sfxToggleButton.highlight(accentColor);
            }
            if (musicToggleButton.isTouched(event)) {
                musicToggleButton.highlight(accentColor);
            }
        }
        // All toggle highlights are cleared on any release, even away from the buttons, so none
        // stays lit.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            musicToggleButton.resetHighlight();
            sfxToggleButton.resetHighlight();
            if (sfxToggleButton.isTouched(event)) {
                toggleSoundEffects();
            }
            if (musicToggleButton.isTouched(event)) {
                toggleMusic();
            }

        }

        // Each state checks only its own buttons, so a button hidden in the current state cannot
        // fire.
        if (gameState == stateMenu) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (playButton.isTouched(event)) {
                    playButton.highlight(accentColor);
                }
                if (scoresButton.isTouched(event)) {
                    scoresButton.highlight(accentColor);
                }
                if (exitButton.isTouched(event)) {
                    exitButton.highlight(accentColor);
                }
                if (rateButton.isTouched(event)) {
                    rateButton.highlight(accentColor);
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                playButton.resetHighlight();
                scoresButton.resetHighlight();
                exitButton.resetHighlight();
                rateButton.resetHighlight();
                // Starting a game changes the state mid-handler, but the remaining checks only
                // test the menu buttons, which no longer matter.
                if (playButton.isTouched(event)) {
                    if (buttonSoundId != 0 && effectsMuted == false) {
                        soundPool.play(buttonSoundId, 1, 1, 0, 0, 1);
                    }
                    startGame();
                }
                if (scoresButton.isTouched(event)) {
                    if (buttonSoundId != 0 && effectsMuted == false) {
                        soundPool.play(buttonSoundId, 1, 1, 0, 0, 1);
                    }
                    showHighScores();
                }
                if (rateButton.isTouched(event)) {
                    rateApp();
                }
                if (exitButton.isTouched(event)) {
                    exit();
                }
            }
        } else if (gameState == stateScores) {
            // The scores screen has only the back button, which returns to the menu with a click
            // sound.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (backButton.isTouched(event)) {
                    backButton.highlight(accentColor);
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                backButton.resetHighlight();
                if (backButton.isTouched(event)) {
                    if (buttonSoundId != 0 && effectsMuted == false) {
                        soundPool.play(buttonSoundId, 1, 1, 0, 0, 1);
                    }
                    gameState = stateMenu;
                }
            }
        } else if (gameState == stateGameOver) {
            // Both game-over buttons save the score under the default name before leaving, so a
            // round's score is recorded once on whichever exit is taken.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (backButton.isTouched(event)) {
                    backButton.highlight(accentColor);
                }
                if (replayButton.isTouched(event)) {
                    replayButton.highlight(accentColor);
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                backButton.resetHighlight();
                replayButton.resetHighlight();
                if (backButton.isTouched(event)) {
                    scoreBoard.addScore(score, getResources().getString(R.string.player_name));
                    gameState = stateMenu;
                    if (buttonSoundId != 0 && effectsMuted == false) {
                        soundPool.play(buttonSoundId, 1, 1, 0, 0, 1);
                    }
                }
                if (replayButton.isTouched(event)) {
                    // The score is saved before startGame, because startGame zeroes it.
                    scoreBoard.addScore(score, getResources().getString(R.string.player_name));
                    startGame();
                    if (buttonSoundId != 0 && effectsMuted == false) {
                        soundPool.play(buttonSoundId, 1, 1, 0, 0, 1);
                    }
                }
            }

        } else if (gameState == statePlaying) {
            // In play, the press only highlights the pause button; dismissing the hint, scoring
            // and pausing all happen on release.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (pauseButton.isTouched(event)) {
                    pauseButton.highlight(accentColor);
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                pauseButton.resetHighlight();

                // The first release dismisses the hint, and the same release is also checked for
                // wave hits below.
                if (showingHint == true) {
                    showingHint = false;
                }

                // Unless paused, every instance under the release point is scored, so one tap can
                // hit several at once. Kinds A to E are worth 1 to 5 points.
                for (int i = 0; paused == false && i < waveManager.instances.size(); i++) {
                    if (waveManager.instances.get(i).isTouched(event)) {

                        if (waveManager.instances.get(i).type == kindA) {
                            score++;
                        }
                        if (waveManager.instances.get(i).type == kindB) {
                            score += 2;
                        }
                        if (waveManager.instances.get(i).type == kindC) {
                            score += 3;
                        }
                        if (waveManager.instances.get(i).type == kindD) {
                            score += 4;
                        }
                        if (waveManager.instances.get(i).type == kindE) {
                            score += 5;
                        }
                        // A hit wave is knocked up at 10dp per update, whatever its speed was.
                        waveManager.instances.get(i).speedY = -dpToPx(10);
                        if (hitSoundId != 0 && effectsMuted == false) {
                            soundPool.play(hitSoundId, 1, 1, 0, 0, 1);
                        }
                    }
                }

                // While paused, any release anywhere resumes. Scoring is skipped for that release
                // because the loop above tests paused before each instance.
                if (paused == true) {
                    resumeGame();

                } else {
                    // The pause button only takes effect when the game is not paused; pressing it
                    // while paused resumes through the branch above instead.
                    if (pauseButton.isTouched(event)) {
                        togglePause();
                        if (buttonSoundId != 0 && effectsMuted == false) {
                            soundPool.play(buttonSoundId, 1, 1, 0, 0, 1);
                        }
                    }

                }

            }
        }
    }
}
