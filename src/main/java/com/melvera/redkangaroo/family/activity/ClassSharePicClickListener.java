/*
 * Opens PicDetailActivity for the photo tapped in ClassShareActivity's albums list. It passes the
 * photo's id, owner id, creation time and path, plus the author's name and portrait, as extras.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.model.Photo;

class ClassSharePicClickListener implements
		android.widget.AdapterView.OnItemClickListener {

	final ClassShareActivity activity;
	
	ClassSharePicClickListener(ClassShareActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Wraps the position into the list's range: with 5 albums, position 7 maps to index 2. The
		// albums list must not be empty, or the modulo throws ArithmeticException.
		int i = position % activity.albums.size();
		
		Photo album = activity.albums.get(i);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(activity, PicDetailActivity.class);
		intent.putExtra("key_id", album.id);
		intent.putExtra("key_user_id", album.uid);
		intent.putExtra("key_create_time", album.createTime);
		intent.putExtra("key_data", album.path);
		intent.putExtra("key_author_name", album.user.name);
		intent.putExtra("key_author_portrait", album.user.portrait);
		activity.startActivity(intent);
	}
}
