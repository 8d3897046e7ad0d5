package com.ixvofen.nudge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;

/** The high-score list, kept in the app's own storage, and the field where a player types a name. */
public class HighScoreManager {
    /** How many scores are kept and listed: as many as the Scores screen has room for. */
    public static final int MAX_SCORES = 6;

    public static class HighScore {
        public final String name;
        public final int score;

        HighScore(String name, int score) {
            this.name = name;
            this.score = score;
        }
    }

    private final Screen screen;
    private final SharedPreferences scores;
    private EditText nameInput;

    public HighScoreManager(Screen screen, Bundle savedInstanceState, String scoreSettings) {
        this.screen = screen;
        scores = screen.getSharedPreferences(scoreSettings, Context.MODE_PRIVATE);
    }

    /** Shows a text field holding name, width px wide, centred across the screen, its top at y. */
    public void showNameInput(int width, String name, int y) {
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centres the field: on an 800 px screen a 300 px field gets a left margin of 250. A field
        // wider than the screen gets a negative margin.
        place.leftMargin = (screen.screenWidth() - width) / 2;
        place.topMargin = y;
        // The field is added to the content view only once; later calls just move and refill it,
        // so repeated game-overs never stack fields.
        if (nameInput == null) {
            nameInput = new EditText(screen);
            nameInput.setSingleLine();
            screen.addContentView(nameInput, place);
        } else {
            nameInput.setLayoutParams(place);
        }
        nameInput.setText(name);
        nameInput.setVisibility(View.VISIBLE);
    }

    /**
     * Records the score under the name typed in the shown field, or under name when the field is
     * empty or not shown, and hides the field.
     */
    public void addScore(int score, String name) {
        // A hidden field is not read, so text left over from an earlier round never names a later
        // score.
        if (nameInput != null && nameInput.getVisibility() == View.VISIBLE) {
            String typed = nameInput.getText().toString().trim();
            // Text that is empty or only spaces falls back to the given name.
            if (!typed.isEmpty()) {
                name = typed;
            }
            nameInput.setVisibility(View.GONE);
        }
        ArrayList<HighScore> list = new ArrayList<HighScore>(Arrays.asList(getScores()));
        list.add(new HighScore(name, score));
        // List.sort is stable, so a new score equal to a kept one is placed after it.
        list.sort((a, b) -> Integer.compare(b.score, a.score));
        // clear() drops every key in this storage before the list is written back, including any
        // other keys kept there.
        SharedPreferences.Editor editor = scores.edit().clear();
        // At most MAX_SCORES are kept: with six stored and a seventh added, the lowest drops out.
        int count = Math.min(list.size(), MAX_SCORES);
        editor.putInt("count", count);
        for (int i = 0; i < count; i++) {
            editor.putString("name" + i, list.get(i).name).putInt("score" + i, list.get(i).score);
        }
        // apply() writes to disk later, but the stored values change at once, so getScores() right
        // after already sees the new list.
        editor.apply();
    }

    /** The kept scores, best first. */
    public HighScore[] getScores() {
        // With nothing saved the count is 0 and the list is empty.
        HighScore[] list = new HighScore[scores.getInt("count", 0)];
        for (int i = 0; i < list.length; i++) {
            list[i] = new HighScore(scores.getString("name" + i, ""), scores.getInt("score" + i, 0));
        }
        return list;
    }
}
