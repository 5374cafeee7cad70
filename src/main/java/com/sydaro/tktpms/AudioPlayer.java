/*
 * Plays alert sounds through one shared MediaPlayer, with every playback method synchronized on
 * the instance. play loops a sound until stopPlay, and the running flag makes repeated play calls
 * no-ops while it is set. playOneTimes plays once and releases the player when it finishes.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.media.MediaPlayer;

//проигрывает звуки оповещания
public class AudioPlayer {
	private MediaPlayer mPlayer;

	private boolean running = false;
	
	public synchronized void stopPlay() {
		running = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
	
	/**
	 * Unlike stopPlay, this leaves running set. If a one-time sound interrupts a loop, later play
	 * calls are ignored until stopPlay is called.
	 */
	public synchronized void stop() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
	
	public synchronized void play(Context context, int resId) {
		if (!running) {
			running = true;

			// A one-time sound still playing is released first, so its completion cannot release
			// the alarm's player.
			stop();
			mPlayer = MediaPlayer.create(context, resId);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Restarts on completion, which makes the sound loop.
					mPlayer.start();
				}
			});
			mPlayer.start();
		}
	}

	// проиграть один раз
	public synchronized void playOneTimes(Context context, int resId) {
		stop();

		mPlayer = MediaPlayer.create(context, resId);
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				AudioPlayer.this.stop();
			}
		});
		mPlayer.start();
	}
	

	public void setPause(Boolean pause) {
		if (pause) {
			mPlayer.pause();
		} else {
			mPlayer.start();
		}
	}
	
	/**
	 * Volume 0 mutes both channels and 1 restores full volume; nothing changes while no player
	 * exists.
	 */
	public void setMute(boolean mute) {
		if (mPlayer != null)
			if (mute) 
				mPlayer.setVolume(0, 0);	    
	        else
	        	mPlayer.setVolume(1, 1);
	}		
	
}
