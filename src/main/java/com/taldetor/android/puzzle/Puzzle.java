/*
 * Holds the state of one puzzle game in a single shared instance: the current level, tile layout,
 * click count, elapsed time, finished flag and highest level. PuzzlePreferenceManager fills it
 * when loading saved preferences and reads it back when storing them.
 */
package com.taldetor.android.puzzle;

import com.taldetor.android.L;

import java.util.Arrays;

/**
 * Class for storing the puzzle state.
 */
public class Puzzle
{
    public static final String GAME_LEVEL_TIME_KEY = "gameTime";
    public static final String GAME_LEVEL_KEY = "gameLevel";
    public static final String GAME_MODE_KEY = "gameMode";
    public static final String PUZZLE_FILE_NAME_KEY = "puzzleFileName";
    public static final String GAME_SUBMIT_SCORE_KEY = "scoreSubmitted";
    
    public static final String PREFFERENCE_FILE_PREFIX = "puzzle_";

    /**
     * Created on the first getContext call and reused after that, so every caller reads and
     * changes the same fields.
     */
    private static Puzzle context;

    private int level = 1;
    private String puzzleFileName = null;
    private int currentClickCount = 0;
    private long time = 0;
    /**
     * One row per grid cell, so GRID*GRID rows of three ints each; the size uses PuzzleView.GRID
     * as it is when the instance is built.
     */
    private int[][] tiles = new int[PuzzleView.GRID * PuzzleView.GRID][3];
    private int maxLevel;
    
    public boolean isFinished = false;

    private Puzzle()
    {
        maxLevel = 0;
    }

    public static Puzzle getContext()
    {
        if (context == null)
            context = new Puzzle();

        return context;
    }
    
    /**
     * Logs rows 0 to GRID-1 of the shared tile array. Returns false at the first null row, and
     * true otherwise.
     */
    public static boolean dumpTiles()
    {
        int[][] tiles = Puzzle.getContext().getTiles();
        
        for (int i = 0; i < PuzzleView.GRID; i++)
        {
            if (tiles[i] == null)
               return false;
                
            L.d("dumpTiles() - tiles[", i, "]=", Arrays.toString(tiles[i]));
        }
        
        return true; 
    }

    public void setLevel(int newLevel)
    {
        level = newLevel;
    }

    public int getLevel()
    {
        return level;
    }

    public void setCurrentClickCount(int currentClickCount)
    {
        this.currentClickCount = currentClickCount;
    }

    public int getCurrentClickCount()
    {
        return currentClickCount;
    }

    /**
     * Keeps the given array itself rather than a copy, so later changes the caller makes to that
     * array show up in this state.
     */
    public void setTiles(int[][] newTiles)
    {
        tiles = newTiles;
    }

    public int[][] getTiles()
    {
        return tiles;
    }

    public void setPuzzleFileName(String puzzleFileName)
    {
        this.puzzleFileName = puzzleFileName;
    }

    public String getPuzzleFileName()
    {
        return puzzleFileName;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public long getTime()
    {
        return time;
    }

    public void setMaxLevel(int maxLevel)
    {
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel()
    {
        return maxLevel;
    }
}
