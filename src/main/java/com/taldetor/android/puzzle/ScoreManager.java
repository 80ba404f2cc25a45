/*
 * Builds the score screens: it reads the saved score items, sorts them, and fills table views in
 * the given activity with a title row and one row per score. Both public builders clear their
 * containers before adding rows, so a rebuild does not stack old rows under new ones. Paddings,
 * font sizes and row height come from the screen width reported by SinContext. Widths of 240 and
 * 320 have their own values, and any other width uses the last branch. A row with a recorded time
 * gets a replay button that sets the puzzle level and returns to the main view, while a row with
 * time -1 shows dashes instead.
 */
package com.taldetor.android.puzzle;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.taldetor.android.BaseActivity;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.puzzle.PuzzlePreferenceManager.GameMode;
import com.taldetor.android.puzzle.kittens.R;
import com.taldetor.android.util.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class ScoreManager {


    /**
     * Fills the standard score screen. The header is optional, but the title table and the score
     * table are looked up without a null check, so the current layout must contain both ids.
     */
    public static void buildScoreView(final Activity actContext){
        
        LinearLayout headerView = (LinearLayout) actContext.findViewById(R.id.score_header_view);
        // The header container may be missing from the current layout, so it is cleared and
        // filled only when found.
        if (headerView != null) {
            headerView.removeAllViews();
            appendHeaderView(actContext, headerView);
        }
        
        // Collections.sort uses ScoreItem's natural ordering, so rows appear in whatever order its
        // compareTo defines.
        ArrayList<ScoreItem> scores = PuzzlePreferenceManager.loadScoreItems(actContext);
        Collections.sort(scores);
        
        TableLayout tableTitleView = (TableLayout) actContext.findViewById(R.id.score_tabel_title_view);
        // Clearing first keeps exactly one title row and one divider when the view is rebuilt.
        tableTitleView.removeAllViews();
        appendTitleRow(actContext, tableTitleView);
        
        TableLayout table = (TableLayout) actContext.findViewById(R.id.score_table_view);
        table.setBackgroundColor(actContext.getResources().getColor(R.color.transparent_blue));
        table.removeAllViews();
        
        for (ScoreItem s : scores) {
            // Rows are appended in sorted order, and each one is added to the table as it is
            // built.
            appendRow(actContext, table, s, false);
        }
        table.invalidate();
    }
    
    /**
     * Same flow as buildScoreView but aimed at the user score views. The header container here is
     * only cleared, never filled, and no background colour is set on the table.
     */
    public static void buildScoreContestView(final Activity actContext){
        
        LinearLayout uhv = (LinearLayout) actContext.findViewById(R.id.user_score_table_header);
        uhv.removeAllViews();
        
        TableLayout ut = (TableLayout) actContext.findViewById(R.id.user_score_table_title);
        ut.removeAllViews();
        appendTitleRow(actContext, ut);
        
        ArrayList<ScoreItem> scores = PuzzlePreferenceManager.loadScoreItems(actContext);
        Collections.sort(scores);
        
        TableLayout table = (TableLayout) actContext.findViewById(R.id.user_score_table);
        table.removeAllViews();
        
        for (ScoreItem s : scores) {
            appendRow(actContext, table, s, false);
        }
        table.invalidate();
    }
    
    
    
    /**
     * Adds one bold white label showing the current mode, read from the static
     * PuzzlePreferenceManager.gameMode. KID shows "For Kids", CONTEST shows "Contest", and any
     * other mode shows "Default".
     */
    private static void appendHeaderView(final Activity actContext, LinearLayout header){
        // The screen width picks the padding and font. For example, a width of 480 gives right
        // padding 10 and font 18.
        int screenWidth = SinContext.getContext(null).getScreenWidth();
        
        int paddingRight;
        
        if(screenWidth == 240)
            paddingRight = 5;
        else if(screenWidth == 320)
            paddingRight = 5;
        else
            paddingRight = 10;
        
        int fontSize;
        
        if(screenWidth == 240)
            fontSize = 16;
        else if(screenWidth == 320)
            fontSize = 16;
        else
            fontSize = 18;
        
        int pad = 3;
        
        String str = null;
        
        if(PuzzlePreferenceManager.gameMode.equals(GameMode.KID))
            str = "For Kids";
        else if(PuzzlePreferenceManager.gameMode.equals(GameMode.CONTEST))
            str = "Contest";
        else
            str = "Default";
        
        
        TextView tvModeValue = new TextView(actContext);
        tvModeValue.setText("Mode:    " + str);
        tvModeValue.setTypeface(Typeface.DEFAULT_BOLD);
        tvModeValue.setTextColor(Color.WHITE);
        // The mode label is two sizes above the width-based font: 18 on 240 and 320 wide screens,
        // 20 otherwise.
        tvModeValue.setTextSize(fontSize + 2);
        tvModeValue.setPadding(10, pad, paddingRight, 10);
        header.addView(tvModeValue);
    }
    
    
    /**
     * Adds the column header row (Profile, Level, Time, Moves, Replay) in bold white, then a
     * divider line. The column order here must match the cell order appendRow uses.
     */
    private static void appendTitleRow(final Activity actContext, TableLayout table){
        
        int screenWidth = SinContext.getContext(null).getScreenWidth();
        
        int paddingRight;
        
        if(screenWidth == 240)
            paddingRight = 5;
        else if(screenWidth == 320)
            paddingRight = 5;
        else
            paddingRight = 10;
        
        int paddingLeft;
        
        if(screenWidth == 240)
            paddingLeft = 5;
        else if(screenWidth == 320)
            paddingLeft = 8;
        else
            paddingLeft = 10;
        
        int paddingTop;
        
        int fontSize;
        
        if(screenWidth == 240)
            fontSize = 16;
        else if(screenWidth == 320)
            fontSize = 17;
        else
            fontSize = 18;
        
        if(screenWidth == 240)
            paddingTop = 3;
        else if(screenWidth == 320)
            paddingTop = 5;
        else
            paddingTop = 10;
        
        
        TableRow row = new TableRow(actContext);
        row.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        TextView tvProfile;
        if(PuzzlePreferenceManager.gameMode.equals(GameMode.KID))
            tvProfile = new TextView(actContext);
        else
            tvProfile = new TextView(actContext);
        tvProfile.setText("Profile");
        
        tvProfile.setTextColor(Color.WHITE);
        tvProfile.setTypeface(Typeface.DEFAULT_BOLD);
        tvProfile.setTextSize(fontSize);
        tvProfile.setPadding(10, paddingTop, paddingRight, 10);
        row.addView(tvProfile);
        
        TextView tvValue = new TextView(actContext);
        tvValue.setText("Level");
        tvValue.setTextColor(Color.WHITE);
        tvValue.setTypeface(Typeface.DEFAULT_BOLD);
        tvValue.setTextSize(fontSize);
        // The value named paddingLeft is passed as the right padding of the Level, Time and Moves
        // labels, and paddingTop fills the other three sides. At width 320 that is 5 left, 5 top,
        // 8 right, 5 bottom.
        tvValue.setPadding(paddingTop, paddingTop, paddingLeft, paddingTop);
        row.addView(tvValue);
        
        TextView tvTime = new TextView(actContext);
        tvTime.setText("Time");
        tvTime.setTextColor(Color.WHITE);
        tvTime.setTypeface(Typeface.DEFAULT_BOLD);
        tvTime.setTextSize(fontSize);
        tvTime.setPadding(paddingTop, paddingTop, paddingLeft, paddingTop);
        row.addView(tvTime);
        
        TextView tvMoves = new TextView(actContext);
        tvMoves.setText("Moves");
        tvMoves.setTextColor(Color.WHITE);
        tvMoves.setTypeface(Typeface.DEFAULT_BOLD);
        tvMoves.setTextSize(fontSize);
        tvMoves.setPadding(paddingTop, paddingTop, paddingLeft, paddingTop);
        row.addView(tvMoves);

        TextView tvReplay = new TextView(actContext);
        tvReplay.setText("Replay");
        tvReplay.setTextColor(Color.WHITE);
        tvReplay.setTypeface(Typeface.DEFAULT_BOLD);
        tvReplay.setTextSize(fontSize);
        tvReplay.setPadding(paddingTop, paddingTop, 10, paddingTop);
        row.addView(tvReplay);
        
        table.addView(row);
        
        
        //DIVIDER
        View v = new View(actContext);
        int rg = 226;
        // Light gray with alpha 200 out of 255, so the divider is slightly see-through.
        v.setBackgroundColor(Color.argb(200, rg, rg, rg));
        // The divider spans the full table width and is 5 units high, given through the table's
        // own layout params.
        table.addView(v, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, 5));
        
    }
    
    
    
    /**
     * Builds one score row with cells in title-row order: a fixed-width profile name, the level,
     * the formatted time, the moves, and either a replay button or a dash.
     */
    private static void appendRow(final Activity actContext, TableLayout table, final ScoreItem s, boolean highLight)
    {
        
        int screenWidth = SinContext.getContext(null).getScreenWidth();
        
        int paddingLeft;
        
        if(screenWidth == 240)
            paddingLeft = 7;
        else if(screenWidth == 320)
            paddingLeft = 7;
        else
            paddingLeft = 10;
        
        int paddingImage = 0;
        
        if(screenWidth == 240)
            paddingImage = screenWidth / 11;
        
        int h = 80;
        if(screenWidth == 240)
            h = 50;
        
        TableRow row = new TableRow(actContext);
        row.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, h ));
        // Odd levels get the menu_bg background. With consecutive levels this stripes the table:
        // level 3 is shaded and level 4 is not.
        if(s.getLevel() % 2 != 0)
            row.setBackgroundResource(R.drawable.menu_bg);
        
        // A time of -1 marks a level with no recorded result. Such a row is disabled, shows " - "
        // for time, uses white text, and gets no replay button.
        if(s.getTime() == -1)
            row.setEnabled(false);
        
        String name;
        
        // A null profile is shown as "Default".
        if(s.getProfile() != null)
            name = s.getProfile();
        else
            name = "Default";
        
        // Together with the padding loop below, every name ends up exactly 10 characters.
        // "Default" (7) gets three spaces, a 12-character name is cut to 9 and gets one space, and
        // an empty name becomes 10 spaces.
        if(name.length() >= 10)
            name = name.substring(0, 9);
            
        
        if(name.length() <= 9)
            for(int f = name.length(); f <= 9; f++)
                name = name + " ";
        
        final TextView tvProfile = new TextView(actContext);
        tvProfile.setText(name);
        
        tvProfile.setPadding(paddingLeft, 3, 3, 3);
        row.addView(tvProfile, new TableRow.LayoutParams());
        
        int paddingRight;
        
        if(screenWidth == 240)
            paddingRight = 5;
        else if(screenWidth == 320)
            paddingRight = 10;
        else
            paddingRight = 30;
        
        int paddingLeftL;
        
        if(screenWidth == 240)
            paddingLeftL = 5;
        else if(screenWidth == 320)
            paddingLeftL = 8;
        else
            paddingLeftL = 5;
        
        final TextView tvValue = new TextView(actContext);
        tvValue.setText(String.valueOf(s.getLevel()));
        tvValue.setPadding(paddingRight, 3, paddingLeftL, 3);
        row.addView(tvValue, new TableRow.LayoutParams());
        
        
        
        int paddingLeftT;
        
        if(screenWidth == 240)
            paddingLeftT = 5;
        else if(screenWidth == 320)
            paddingLeftT = 20;
        else
            paddingLeftT = 30;
        
        int paddingLeftSrT;
        
        if(screenWidth == 240)
            paddingLeftSrT = 5;
        else if(screenWidth == 320)
            paddingLeftSrT = 8;
        else
            paddingLeftSrT = 20;
        
        final TextView tvTime = new TextView(actContext);
        // The -1 check comes first because -1 means no time and is never passed to
        // Utils.formatTime.
        String time = s.getTime() == -1 ? " - " : Utils.formatTime(s.getTime());
        tvTime.setText(time);
        tvTime.setPadding(paddingLeftT, 3, paddingLeftSrT, 3);
        row.addView(tvTime, new TableRow.LayoutParams());
        
        int paddingLeftM;
        
        if(screenWidth == 240)
            paddingLeftM = 5;
        else if(screenWidth == 320)
            paddingLeftM = 10;
        else
            paddingLeftM = 20;
        
        int paddingLeftSrM;
        
        if(screenWidth == 240)
            paddingLeftSrM = 30;
        else if(screenWidth == 320)
            paddingLeftSrM = 30;
        else
            paddingLeftSrM = 40;
        
        final TextView tvMoves = new TextView(actContext);
        // Moves are checked for -1 separately from time, so a row can show a time with " - "
        // moves.
        tvMoves.setText(s.getMoves() == -1 ? " - " : String.valueOf(s.getMoves()));
        tvMoves.setPadding(paddingLeftM, 3, paddingLeftSrM, 3);
        row.addView(tvMoves, new TableRow.LayoutParams());

        int paddingImageNew;
        
        if(screenWidth == 240)
            paddingImageNew = 5;
        else if(screenWidth == 320)
            paddingImageNew = 20;
        else
            paddingImageNew = 20;
        
        int paddingTextNew;
        
        if(screenWidth == 240)
            paddingTextNew = 30;
        else if(screenWidth == 320)
            paddingTextNew = 30;
        else
            paddingTextNew = 40;
        
        // The button is created for every row but only added to the row when a time exists.
        final ImageButton tvReplay = new ImageButton(actContext);
        tvReplay.setPadding(paddingImageNew, 3, 3, 3);
        
        if(s.getTime() == -1){
            TextView tvNoReplay = new TextView(actContext);
            
            tvNoReplay.setText("-");
            tvNoReplay.setPadding(paddingImageNew , 3, paddingTextNew, 3);
            row.addView(tvNoReplay, new TableRow.LayoutParams());
            
            
            tvProfile.setTextColor(Color.WHITE);
            tvValue.setTextColor(Color.WHITE);
            tvTime.setTextColor(Color.WHITE);
            tvMoves.setTextColor(Color.WHITE);
        }
        else
        {
            // Rows with a time get bold sans-serif cells. No text colour is set in this branch, so
            // these cells keep the TextView default.
            tvProfile.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            tvValue.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            tvTime.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            tvMoves.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            tvReplay.setImageResource(R.drawable.ic_play);
            // The casts require the activity passed in to be a PuzzleBaseActivity and a
            // BaseActivity; any other activity fails with ClassCastException when the button is
            // tapped.
            tvReplay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // s is captured per row, so each button replays the level of its own row.
                    int n = s.getLevel();
                    // The level is stored on the Puzzle context before reshuffle and showMainView
                    // run, and the page view is logged last.
                    Puzzle.getContext().setLevel(n);
                    L.d("replay - level:", n);
                    ((PuzzleBaseActivity)actContext).reshuffle();
                    ((PuzzleBaseActivity)actContext).showMainView();
                    ((BaseActivity)actContext).trackPageView("score_local_replay_level_" + s.getLevel());
                }
            });
            row.addView(tvReplay, new TableRow.LayoutParams());
        }
        
        // The row is added to the table with full-width, wrap-content layout params.
        table.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
