/*
 * Opens ReviewDetailActivity for a teacher review tapped in ChildConversationActivity, passing its
 * id, its content and a formatted review time.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.model.TeacherReview;
import com.melvera.redkangaroo.family.util.DateFormatter;

class ChildConversationItemClickListener implements AdapterView.OnItemClickListener {
	final ChildConversationActivity activity;

	ChildConversationItemClickListener(ChildConversationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d("rk", " onItemClick");
		// The review is read at the tapped position, with no offset applied.
		TeacherReview mReview = activity.reviews.get(position);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setClass(activity, ReviewDetailActivity.class);
		intent.putExtra("key_review_id", mReview.id);
		intent.putExtra("key_review_content", mReview.content);
		// The time is formatted here with DateFormatter.formatTime, so key_review_time carries
		// display text rather than the raw reviewTime value.
		intent.putExtra("key_review_time", DateFormatter.formatTime(mReview.reviewTime));
		activity.startActivity(intent);
		Log.d("rk", " startActivity(intent);  ReviewDetailActivity");
	}
}
