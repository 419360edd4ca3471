/*
 * Opens StoryPreviewActivity for a story tapped in AllStoryActivity. It passes the story's images,
 * first audio URL, title and article id, and always starts at image index 0.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.model.MagazineArticle;

class StoryClickListener implements AdapterView.OnItemClickListener {
	final AllStoryActivity activity;

	StoryClickListener(AllStoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		MagazineArticle article = activity.stories.get(position);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setClass(activity, StoryPreviewActivity.class);
		intent.putExtra("key_index", 0);
		intent.putStringArrayListExtra("key_preview_images", article.images);
		// Only the first audio URL is passed on, so audioUrls must hold at least one entry, or
		// get(0) throws.
		intent.putExtra("key_audio_uri", article.audioUrls.get(0));
		intent.putExtra("key_title", article.title);
		intent.putExtra("key_audio_id", article.articleId);
		activity.startActivity(intent);
	}
}
