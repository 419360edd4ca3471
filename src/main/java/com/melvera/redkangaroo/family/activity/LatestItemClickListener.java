/*
 * Opens a tapped item from LatestListActivity. An item flagged as needing login goes to the login
 * dialog when no token is saved. Otherwise the item's URI, with the token appended as a query
 * parameter, opens in LatestWebViewActivity in portrait under the item's title.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.model.Resource;

class LatestItemClickListener implements AdapterView.OnItemClickListener {

    private final LatestListActivity activity;

    LatestItemClickListener(LatestListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Resource item = activity.items.get(position);
        SharedPreferences appPreference = PreferenceManager.getDefaultSharedPreferences(activity);
        // The token is read from default shared preferences under key_user_token; null means no
        // token has been saved.
        String token = appPreference.getString("key_user_token", null);
        // Only needLogin equal to 1 enforces login; any other value opens the page even without a
        // token.
        if (item.needLogin == 1 && token == null) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setClass(activity, LoginDialogActivity.class);
            activity.startActivity(intent);
        } else {
            StringBuilder url = new StringBuilder();
            url.append(item.uri);
            // Appending with & relies on item.uri already containing a query string: a uri ending
            // in ?id=3 with token abc becomes ?id=3&token=abc.
            url.append("&token=");
            url.append(token);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setClass(activity, LatestWebViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", item.title);
            bundle.putString("orientation", "portrait");
            bundle.putString("url", url.toString());
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
    }
}
