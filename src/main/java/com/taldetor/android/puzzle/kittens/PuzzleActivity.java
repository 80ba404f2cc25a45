package com.taldetor.android.puzzle.kittens;

import android.os.Bundle;

import com.taldetor.android.puzzle.Puzzle;
import com.taldetor.android.puzzle.PuzzleBaseActivity;
import com.taldetor.android.puzzle.PuzzleView;

/**
 * The kittens puzzle: the activity that the splash opens.
 */
public class PuzzleActivity extends PuzzleBaseActivity {

	@Override
	public void onCreate(Bundle bundle) {
		// the score board walks the levels up to maxLevel
		Puzzle.getContext().setMaxLevel(PuzzleView.MAX_LEVEL);
		super.onCreate(bundle);
	}
}
