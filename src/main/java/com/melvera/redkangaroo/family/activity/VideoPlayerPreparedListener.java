/*
 * When the MediaPlayer is prepared, hides VideoPlayer's loading image and stops its loading
 * animation. It does not start playback itself.
 */
package com.melvera.redkangaroo.family.activity;

import android.media.MediaPlayer;
import android.view.View;

class VideoPlayerPreparedListener implements MediaPlayer.OnPreparedListener {
	final VideoPlayer activity;

	VideoPlayerPreparedListener(VideoPlayer activity) {
		this.activity = activity;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		activity.loadingImage.setVisibility(View.GONE);
		activity.loadingAnimation.stop();
	}
}
