/*
 * When playback completes, moves the MediaPlayer back to position 0. The listener does not call
 * start itself.
 */
package com.melvera.redkangaroo.family.activity;

import android.media.MediaPlayer;

class CaptureLoopListener implements MediaPlayer.OnCompletionListener {
	final CaptureActivity activity;

	CaptureLoopListener(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.seekTo(0);
	}
}
