/*
 * Holds one score entry (profile, level, game mode, time and moves) plus a solved flag that starts
 * false and is set later.
 */
package com.taldetor.android.puzzle;

import com.taldetor.android.puzzle.PuzzlePreferenceManager.GameMode;

public class ScoreItem implements Comparable {
	private String profile;
	private int level;
	private long time;
	private int moves;
	private GameMode gameMode;
	private boolean solved = false;

	public ScoreItem(String profile, int level, GameMode gameMode, long time, int moves) {
		this.profile = profile;
		this.level = level;
		this.time = time;
		this.moves = moves;
		this.gameMode = gameMode;
	}

	public String getProfile() {
		return profile;
	}

	public int getLevel() {
		return level;
	}

	public long getTime() {
		return time;
	}

	public int getMoves() {
		return moves;
	}

	public GameMode getGameMode() {
		return gameMode;
	}

	public boolean isSolved() {
		return solved;
	}

	public void setSolved(boolean solved) {
		this.solved = solved;
	}

	/**
	 * Orders by level alone, so entries on the same level compare equal whatever their time or
	 * moves; this item sorts before any object that is not a ScoreItem.
	 */
	@Override
	public int compareTo(Object another) {

		int result = 0;

		if (!(another instanceof ScoreItem)) result = -1;
		else {
			if (level > ((ScoreItem) another).getLevel()) result = 1;
			else if (level < ((ScoreItem) another).getLevel()) result = -1;
			else result = 0;
		}

		return result;
	}
}
