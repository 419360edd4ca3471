/*
 * Opens PicDetailActivity for the photo tapped in an AlbumDetailActivity grid. It copies the
 * photo's id, owner id, creation time, path, author name and author portrait into extras whose
 * keys start with key_.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.model.Photo;

class AlbumPicClickListener implements AdapterView.OnItemClickListener {
	final AlbumDetailActivity activity;

	AlbumPicClickListener(AlbumDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d("rk", "pic onitemclick");
		// The photo is read from activity.albums at the tapped position, with no offset applied.
		Photo p = activity.albums.get(position);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(activity, PicDetailActivity.class);
		intent.putExtra("key_id", p.id);
		intent.putExtra("key_user_id", p.uid);
		intent.putExtra("key_create_time", p.createTime);
		intent.putExtra("key_data", p.path);
		// Both author extras read p.user without a check, so each Photo in albums must carry a
		// non-null user.
		intent.putExtra("key_author_name", p.user.name);
		intent.putExtra("key_author_portrait", p.user.portrait);
		activity.startActivity(intent);
	}
}
