/*
 * Opens ClassShareActivity for a class tapped in ChildClassListActivity, but only when that class
 * is verified. Otherwise it shows a short toast and stays on the list.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.model.Organization;

class ChildClassItemClickListener implements AdapterView.OnItemClickListener {
	final ChildClassListActivity activity;

	ChildClassItemClickListener(ChildClassListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Organization organization = activity.classes.get(position);
		// Only the exact string "1" counts as verified, so values such as "0" or "true" show the
		// unverified toast. The verified field must be non-null, since equals is called on it.
		if (!organization.verified.equals("1")) {
			Toast.makeText(activity, R.string.enter_class_unverified, Toast.LENGTH_SHORT).show();
		}
		else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(activity, ClassShareActivity.class);
			// The class id and name are the only data handed to the share screen.
			intent.putExtra("key_class_id", organization.id);
			intent.putExtra("key_class_name", organization.name);
			activity.startActivity(intent);
		}
	}
}
