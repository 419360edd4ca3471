/*
 * Returns the tapped network image from ChooseImageActivity to its caller with RESULT_OK, then
 * closes the picker.
 */
package com.melvera.redkangaroo.family.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.model.BaiduImage;

class ChooseImageItemClickListener implements AdapterView.OnItemClickListener {
	final ChooseImageActivity activity;

	ChooseImageItemClickListener(ChooseImageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BaiduImage image = activity.networkItems.get(position);
		// A null entry at that position is ignored, and the picker stays open.
		if (image != null) {
			Intent intent = new Intent();
			intent.putExtra("key_uri", image.objUrl);
			// The same objUrl is sent as both key_uri and key_path, so a caller reading either key
			// gets the remote address.
			intent.putExtra("key_path", image.objUrl);
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}
	}
}
