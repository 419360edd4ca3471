/*
 * Opens the class list screen for a tapped child. The row position picks a ChildInfo from the
 * fragment's children list, and that child's id and name are passed as extras in an explicit
 * intent started through the fragment.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.activity.ChildClassListActivity;
import com.melvera.redkangaroo.family.model.ChildInfo;

class ChildClickListener implements AdapterView.OnItemClickListener {
	
	final ClassShareFragment fragment;
	
	ChildClickListener(ClassShareFragment fragment) {
		
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The row position is used directly as an index into children, so the rows must appear in
		// that list's order.
		final ChildInfo info = fragment.children.get(position);
		
		final Intent mIntent = new Intent(Intent.ACTION_VIEW);
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.setClass(fragment.getActivity(), ChildClassListActivity.class);
        mIntent.putExtra("key_child_id", info.id);
        mIntent.putExtra("key_child_name", info.name);
        
        fragment.startActivity(mIntent);
	}
	
	
}
