/*
 * Opens the story preview screen for a tapped audio story, starting at image index 0. It looks up
 * the story in the owning fragment's audioStories list and passes its images, first audio URL,
 * title and id.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.activity.StoryPreviewActivity;
import com.melvera.redkangaroo.family.model.MagazineArticle;

class StoryItemClickListener implements AdapterView.OnItemClickListener {

	final ResourceFragment owner;
	StoryItemClickListener(ResourceFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	
		// Stories reach this list only after handleAudioStoriesResponse has checked that they have
		// at least one audio URL, so the first URL exists.
		final MagazineArticle item = owner.audioStories.get(position);
		final Intent audio = new Intent(Intent.ACTION_VIEW);
		audio.addCategory(Intent.CATEGORY_DEFAULT);
		audio.setClass(owner.getActivity(), StoryPreviewActivity.class);
		audio.putExtra("key_index", 0);
		audio.putStringArrayListExtra("key_preview_images", item.images);
		audio.putExtra("key_audio_uri", item.audioUrls.get(0));
		audio.putExtra("key_title", item.title);
		audio.putExtra("key_audio_id", item.articleId);
		owner.getActivity().startActivity(audio);
	}

}
