/*
 * Holds one shared player. Each whole sound gets its own MediaPlayer, which releases itself when
 * it completes. Effects are loaded once into a SoundPool made on first need and are replayed by
 * resource id until releaseAll drops the pool.
 */
package com.taldetor.android.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.taldetor.android.L;
import com.taldetor.android.SinPreferenceManager;

import java.util.HashMap;

/**
 * Plays the game's sounds: single sounds through MediaPlayer, short effects through one
 * SoundPool. Silent while SinPreferenceManager.soundOn is off; a platform that cannot play only
 * logs.
 */
public class SoundUtils {

	private static SoundUtils instance;

	private SoundPool soundPool;
	/**
	 * Maps a raw resource id to the sample id that SoundPool returned when loading it.
	 */
	private final HashMap<Integer, Integer> poolIds = new HashMap<Integer, Integer>();

	public static synchronized SoundUtils getInstance() {
		if (instance == null)
			instance = new SoundUtils();
		return instance;
	}

	public void playFromResource(Context context, int resId) {
		if (!SinPreferenceManager.soundOn)
			return;
		try {
			// create returns null when the resource cannot be played, and the sound is then
			// skipped.
			MediaPlayer player = MediaPlayer.create(context, resId);
			if (player == null)
				return;
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		} catch (Exception e) {
			L.e("SoundUtils.playFromResource() - ", e);
		}
	}

	/**
	 * Loading ignores soundOn, so effects can be prepared while sound is off. The pool plays at
	 * most 4 streams at once.
	 */
	public synchronized void soundPoolLoad(Context context, int resId) {
		try {
			if (soundPool == null)
				soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			poolIds.put(resId, soundPool.load(context, resId, 1));
		} catch (Exception e) {
			L.e("SoundUtils.soundPoolLoad() - ", e);
		}
	}

	public synchronized void soundPoolPlay(Context context, int resId) {
		if (!SinPreferenceManager.soundOn)
			return;
		// An effect that is not loaded yet gets loaded on its first play. If that load failed, the
		// id is missing, the unboxing below throws, and the catch logs it.
		if (!poolIds.containsKey(resId))
			soundPoolLoad(context, resId);
		try {
			soundPool.play(poolIds.get(resId), 1f, 1f, 1, 0, 1f);
		} catch (Exception e) {
			L.e("SoundUtils.soundPoolPlay() - ", e);
		}
	}

	public synchronized void releaseAll(Context context) {
		if (soundPool != null)
			soundPool.release();
		// With both the pool and the ids cleared, the next load builds a new pool.
		soundPool = null;
		poolIds.clear();
	}
}
