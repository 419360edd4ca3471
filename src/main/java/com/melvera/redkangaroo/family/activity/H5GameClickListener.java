/*
 * Opens a tapped HTML5 game from AllH5GameActivity in WebViewActivity, passing its title, address
 * and orientation as Bundle extras.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.model.ResourceInfo;

class H5GameClickListener implements AdapterView.OnItemClickListener {
	final AllH5GameActivity activity;

	H5GameClickListener(AllH5GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ResourceInfo game = activity.games.get(position);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(activity, WebViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("name", game.title);
		// The page address comes from the game's detail field and is sent under the key url.
		bundle.putString("url", game.detail);
		bundle.putString("orientation", game.orientation);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
}
