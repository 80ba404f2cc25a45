/*
 * Saves and restores game settings and puzzle progress in Android SharedPreferences, with static
 * fields as the shared state. A global file, named from the prefix and the app_name_short
 * resource, holds the game mode and the current profile. A second file per mode, the same name
 * plus a mode suffix, holds the level to resume and per-level keys for grid size, tiles, time,
 * taps and finished flags. Loading writes into the Puzzle singleton and PuzzleView statics, and
 * storing reads back from them. The global file must be read first, because gameMode picks the
 * per-mode file.
 */
package com.taldetor.android.puzzle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.taldetor.android.L;
import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.puzzle.kittens.R;

import java.util.ArrayList;
import java.util.HashMap;

/** <p>
 * Handle saving game and preferences
 */
public class PuzzlePreferenceManager
{
    public static enum GameMode { KID, NORMAL, CONTEST };
    /**
     * Chooses the per-mode file that the profile, score and editor methods open. NORMAL adds no
     * suffix, while KID and CONTEST append their enum names, as in puzzle_<app_name_short>KID.
     */
    public static GameMode gameMode = GameMode.NORMAL;
    public static boolean isLoaded = false;
    /**
     * Set when a level starts fresh; loadProfilePreferences shuffles and then clears it at its
     * end.
     */
    public static boolean forceShuffle = false;
    public static String currentProfile = "Default";
    
    public static HashMap<String, String> profiles = new HashMap<String, String>();
    
    /*
     * Load all the application preferences.
     */
    public static void loadPreferences(Context context)
    {
        // Runs first because it sets gameMode, which picks the file loadProfilePreferences reads;
        // isLoaded becomes true only after both loads return.
        loadGlobalPreferences(context);
        loadProfilePreferences(context);
        isLoaded = true;
    }
    
    /**
     * Load only the global application preferences.
     */
    public static void loadGlobalPreferences(Context context)
    {
        Resources res = context.getResources();
        SharedPreferences settings = context.getSharedPreferences(Puzzle.PREFFERENCE_FILE_PREFIX + res.getString(R.string.app_name_short), Context.MODE_PRIVATE);
        
        // A missing key gives NORMAL. A stored string that is not a GameMode constant name makes
        // valueOf throw IllegalArgumentException.
        gameMode = GameMode.valueOf(settings.getString(Puzzle.GAME_MODE_KEY, GameMode.NORMAL.toString()));
        
        L.d("loadGlobalPreferences() gameMode:", gameMode);
        
        currentProfile = settings.getString("currentProfile", "Default");
        
        L.d("loadGlobalPreferences() currentProfile:", currentProfile);
    }

    /*
     * Load the preferences of the current game mode and restore the saved puzzle.
     */
    public static void loadProfilePreferences(Context context)
    {
        Resources res = context.getResources();
        
        String mode = gameMode.equals(GameMode.NORMAL) ? "" : gameMode.toString();
        
        L.d("loadProfilePreferences() mode:", mode);
        
        SharedPreferences settings = context.getSharedPreferences(Puzzle.PREFFERENCE_FILE_PREFIX + res.getString(R.string.app_name_short) + mode, Context.MODE_PRIVATE);
        
        // -1 means the level key was never written for this mode. 0 leaves the level already in
        // Puzzle unchanged, and any other value becomes the current level.
        int storeLevel = settings.getInt(Puzzle.GAME_LEVEL_KEY, -1);
        L.d("loadProfilePreferences() storeLevel:", storeLevel);
        
        if (storeLevel == -1)
        {
            // Clears the score keys of levels 1 to maxLevel before the first game in this mode.
            resetScoreItems(context);
            Puzzle.getContext().setLevel(1);
            forceShuffle = true;
            L.d("loadProfilePreferences() first time detected for mode start level:", Puzzle.getContext().getLevel());
        }
        else if (storeLevel != 0)
        {
            Puzzle.getContext().setLevel(storeLevel);
            L.d("loadProfilePreferences() level:", Puzzle.getContext().getLevel());
        }
        
        // A fresh install overrides any stored level and restarts at level 1 with a shuffle.
        if (SinPreferenceManager.freshInstall)
        {
            Puzzle.getContext().setLevel(1);
            forceShuffle = true;
            L.d("loadProfilePreferences() freshInstall detected start level:", Puzzle.getContext().getLevel());
        }
        
        // Every per-level key below ends with this number; for level 3 the reads are puzzleGrid3,
        // isNewImage3, isFinished3 and so on.
        int level = Puzzle.getContext().getLevel();

        // Runs before PuzzleView.GRID is read below for the array size, the grid check and the key
        // loops.
        PuzzleView.initPartCount();

        // Defaults to 3 when no grid was stored for this level. A value unlike the current GRID
        // forces a shuffle further down.
        int grid = settings.getInt("puzzleGrid" + level, 3);
        L.d("loadProfilePreferences() read stored grid:", grid);
        int[][] puzzleStoreTiles = new int[PuzzleView.GRID * PuzzleView.GRID][3];
        
        PuzzleView.isNewImage = settings.getBoolean("isNewImage" + level, true);
        
        Puzzle.getContext().isFinished = settings.getBoolean("isFinished" + level, false);
        
        L.d("loadProfilePreferences() - isFinished:", Puzzle.getContext().isFinished);
        
        // -1 when no time was stored for this level.
        long finishedAtTime = settings.getLong(Puzzle.GAME_LEVEL_TIME_KEY + level, -1);
        Puzzle.getContext().setTime(finishedAtTime);
        Puzzle.getContext().setCurrentClickCount(settings.getInt("currentClickCount" + level, 0));
        
        try
        {
            for (int xx = 0; xx < PuzzleView.GRID; xx++)
            {
                for (int yy = 0; yy < PuzzleView.GRID; yy++)
                {
                    // The key parts are joined as text, not added: with GRID 3, xx 1, yy 2 and
                    // level 4 the key is "karten[16][0]4", the same form storeProfilePreferences
                    // writes. A missing key gives 0.
                    puzzleStoreTiles[xx + PuzzleView.GRID * yy][0] = settings.getInt("karten[" + xx + PuzzleView.GRID * yy + "][0]" + level,0);
                    puzzleStoreTiles[xx + PuzzleView.GRID * yy][1] = settings.getInt("karten[" + xx + PuzzleView.GRID * yy + "][1]" + level, 0);
                    // Column 2 is never stored, so every loaded tile gets 1.
                    puzzleStoreTiles[xx + PuzzleView.GRID * yy][2] = 1;
                }
            }
        }
        catch (Exception e)
        {
            // If a read throws, the trace is printed and the entries not yet read stay 0.
            e.printStackTrace();
        }

        // The loaded tiles replace the shared array before the shuffle check below.
        Puzzle.getContext().setTiles(puzzleStoreTiles);
        
        Puzzle.dumpTiles();
        
        if (gameMode.equals(GameMode.CONTEST))
        {
        }

        // Shuffles on a fresh or updated install, on a stored grid unlike the current GRID, or on
        // a pending forceShuffle. The level is then marked unfinished and forceShuffle is cleared,
        // so it alone does not trigger another shuffle.
        if ((SinPreferenceManager.freshInstall || SinPreferenceManager.updateInstall) || grid != PuzzleView.GRID || forceShuffle)
        {
            L.d("loadProfilePreferences() - something goes wrong - gridValid:", grid != PuzzleView.GRID,
                    " forceShuffling:", forceShuffle,
                    " shuffling!!!!!!!!!!!!!");
            
            Puzzle.getContext().isFinished = false;
            PuzzleView.shuffle();
            forceShuffle = false;
        }
    }

    public static ArrayList<ScoreItem> loadScoreItems(Context context)
    {
        Resources res = context.getResources();
        
        String mode = gameMode.equals(GameMode.NORMAL) ? "" : gameMode.toString();
        
        L.d("loadScoreItems() mode:", mode);
        
        SharedPreferences settings = context.getSharedPreferences(Puzzle.PREFFERENCE_FILE_PREFIX + res.getString(R.string.app_name_short) + mode, Context.MODE_PRIVATE);
        ArrayList<ScoreItem> scoreItems = new ArrayList<ScoreItem>();
        
        // Walks levels from maxLevel down to 1, so the list is in descending level order and is
        // empty when maxLevel is 0. Finished time and taps are -1 for levels never saved as
        // finished, and solved comes from each level's isFinished flag.
        for (int i = Puzzle.getContext().getMaxLevel(); i >= 1; i--)
        {
            long finishedTime = settings.getLong(Puzzle.GAME_LEVEL_TIME_KEY + i + "_finished", -1);
            int tapsCount = settings.getInt("currentClickCount" + i + "_finished", -1);
            
            ScoreItem scoreItem = new ScoreItem(currentProfile, i, gameMode, finishedTime, tapsCount);
            scoreItem.setSolved(settings.getBoolean("isFinished" + i, false));
            
            scoreItems.add(scoreItem);
        }
        
        return scoreItems;
    }
    
    public static void resetScoreItems(Context context)
    {
        Resources res = context.getResources();
        
        String mode = gameMode.equals(GameMode.NORMAL) ? "" : gameMode.toString();
        
        L.d("resetScoreItems() mode:", mode);
        
        SharedPreferences settings = context.getSharedPreferences(Puzzle.PREFFERENCE_FILE_PREFIX + res.getString(R.string.app_name_short) + mode, Context.MODE_PRIVATE);
        
        Editor editor = settings.edit();
        
        // Overwrites rather than removes keys. Times and finished click counts become -1, the
        // click count of the game in progress 0, and every level is marked unfinished. With
        // maxLevel 0 nothing is written.
        for (int i = Puzzle.getContext().getMaxLevel(); i >= 1; i--)
        {
            editor.putLong(Puzzle.GAME_LEVEL_TIME_KEY + i, -1);
            editor.putLong(Puzzle.GAME_LEVEL_TIME_KEY + i + "_finished", -1);
            editor.putInt("currentClickCount" + i, 0);
            editor.putInt("currentClickCount" + i + "_finished", -1);
            editor.putBoolean("isFinished" + i, false);
        }
        
        editor.commit();
    }
    
    /**
     * Returns an editor on the current mode's file; nothing reaches storage until the caller
     * commits or applies it.
     */
    public static Editor getPreferenceEditor(Context context)
    {
        Resources res = context.getResources();
        
        String mode = gameMode.equals(GameMode.NORMAL) ? "" : gameMode.toString();
        
        L.d("updateScoreItem() mode:", mode);
        
        SharedPreferences settings = context.getSharedPreferences(Puzzle.PREFFERENCE_FILE_PREFIX + res.getString(R.string.app_name_short) + mode, Context.MODE_PRIVATE);
        
        Editor editor = settings.edit();
        
        return editor;
    }
    
    public static void storePreferences(Context context)
    {
        // Global first, then profile; the profile part writes to whichever mode file gameMode
        // names at call time.
        storeGlobalPreferences(context);
        storeProfilePreferences(context);
    }

    /**
     * Store only global preferences
     */
    public static void storeGlobalPreferences(Context context)
    {
        Resources res = context.getResources();
        SharedPreferences settings = context.getSharedPreferences(Puzzle.PREFFERENCE_FILE_PREFIX + res.getString(R.string.app_name_short), Context.MODE_PRIVATE);
        Editor editor = settings.edit();
        
        editor.putString(Puzzle.GAME_MODE_KEY, gameMode.toString());
        L.d("storeGlobalPreferences() gameMode:", gameMode);

        editor.putString("currentProfile", currentProfile);
        L.d("storeGlobalPreferences() currentProfile:", currentProfile);
        
        editor.commit();
    }

    /**
     * Store game profile specific preferences
     */
    public static void storeProfilePreferences(Context context)
    {
        Resources res = context.getResources();
        
        String mode = gameMode.equals(GameMode.NORMAL) ? "" : gameMode.toString();
        
        L.d("storeProfilePreferences() mode:", mode);
        
        SharedPreferences settings = context.getSharedPreferences(Puzzle.PREFFERENCE_FILE_PREFIX + res.getString(R.string.app_name_short) + mode, Context.MODE_PRIVATE);
        Editor editor = settings.edit();

        int level = Puzzle.getContext().getLevel();
        
        // Saves the current level as the one to resume; the keys after it carry that level as a
        // suffix.
        editor.putInt(Puzzle.GAME_LEVEL_KEY, level);
        L.d("storeProfilePreferences() level:", level);
        
        editor.putInt("puzzleGrid" + level, PuzzleView.GRID);
        L.d("storeProfilePreferences() puzzleGrid:", PuzzleView.GRID);
        
        L.d("storeProfilePreferences() isFinished", Puzzle.getContext().isFinished);

        editor.putBoolean("isNewImage" + level, PuzzleView.isNewImage);
        editor.putBoolean("isFinished" + level, Puzzle.getContext().isFinished);
        editor.putLong(Puzzle.GAME_LEVEL_TIME_KEY + level, Puzzle.getContext().getTime());
        editor.putInt("currentClickCount" + level, Puzzle.getContext().getCurrentClickCount());
        
        // The _finished copies are written only on a finished save, so later unfinished saves of
        // the same level leave them as they are; loadScoreItems reads them, and resetScoreItems
        // sets them to -1.
        if (Puzzle.getContext().isFinished)
        {
            editor.putLong(Puzzle.GAME_LEVEL_TIME_KEY + level + "_finished", Puzzle.getContext().getTime());
            
            editor.putInt("currentClickCount" + level + "_finished", Puzzle.getContext().getCurrentClickCount());
        }
        
        int[][] karten = Puzzle.getContext().getTiles();

        for (int xx = 0; xx < PuzzleView.GRID; xx++)
        {
            for (int yy = 0; yy < PuzzleView.GRID; yy++)
            {
                // Uses the same key form that loadProfilePreferences reads; column 2 is not saved.
                editor.putInt("karten[" + xx + PuzzleView.GRID * yy + "][0]" + level, karten[xx + PuzzleView.GRID * yy][0]);
                editor.putInt("karten[" + xx + PuzzleView.GRID * yy + "][1]" + level, karten[xx + PuzzleView.GRID * yy][1]);
            }
        }

        if (gameMode.equals(GameMode.CONTEST))
        {
        }

        editor.commit();
    }

    public static String gameModeToString(GameMode gameMode)
    {
        // Each of the three modes gets its own label, so "Game" stays only if no case matches.
        String gameModeStr = "Game";
        
        switch (gameMode)
        {
            case KID:
                gameModeStr = "For Kids";
                break;
            case NORMAL:
                gameModeStr = "Progress";
                break;
            case CONTEST:
                gameModeStr = "Challenge";
                break;
        }
        
        return gameModeStr;
    }
}
