/*
 * Plays a video tapped in VideoCategoryDetailActivity in VideoPlayer. It passes the video's path,
 * id and name as Bundle extras.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.model.MediaItem;

class VideoCategoryVideoClickListener implements AdapterView.OnItemClickListener {
	final VideoCategoryDetailActivity activity;

	VideoCategoryVideoClickListener(VideoCategoryDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MediaItem item = activity.videos.get(position);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Log.d("rk", "story =" + Uri.parse(item.path));
		intent.setClass(activity, VideoPlayer.class);
		Bundle bundle = new Bundle();
		bundle.putString("uri", item.path);
		bundle.putString("id", item.id);
		bundle.putString("name", item.name);
		intent.putExtras(bundle);
		// The same path is also set as the intent data with type video/mp4. item.path must be
		// non-null, since Uri.parse is called on it, including in the log line above.
		intent.setDataAndType(Uri.parse(item.path), "video/mp4");
		activity.startActivity(intent);
	}
}
