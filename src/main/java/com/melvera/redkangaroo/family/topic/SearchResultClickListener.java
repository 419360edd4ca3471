/*
 * Routes a tap on a search result to the screen for its kind: stories go to StoryPreviewActivity,
 * videos to VideoPlayer and e-books to EbookDetailActivity. The item is looked up in the owning
 * SearchResultFragment's results list. Each branch copies that item's fields into the intent
 * extras, under the keys the target screen is started with.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.activity.EbookDetailActivity;
import com.melvera.redkangaroo.family.activity.StoryPreviewActivity;
import com.melvera.redkangaroo.family.activity.VideoPlayer;
import com.melvera.redkangaroo.family.model.CoursewareItem;

class SearchResultClickListener implements AdapterView.OnItemClickListener{
    final SearchResultFragment owner;

    SearchResultClickListener(SearchResultFragment fragment){
        owner = fragment;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // the pull-to-refresh header takes position 0
        CoursewareItem item = owner.results.get(position-1);
        // Row position 1 maps to results index 0, and item.type decides which screen opens.
        switch(item.type){
        case Story:{
            // The preview starts at image index 0 and gets only the first audio entry, so
            // item.audio needs at least one element here.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setClass(owner.getActivity(), StoryPreviewActivity.class);
            intent.putExtra("key_index", 0);
            intent.putStringArrayListExtra("key_preview_images", item.images);
            intent.putExtra("key_audio_uri", item.audio.get(0));
            intent.putExtra("key_title", item.name);
            intent.putExtra("key_audio_id", item.id);
            owner.getActivity().startActivity(intent);
            break;
        }
        case Video:{
            // The video's URL, id and name go into a Bundle under uri, id and name. The same URL
            // is also set as the intent data, with MIME type video/mp4.
            Intent intents = new Intent(Intent.ACTION_VIEW);
            Log.d("rk", "story =" + Uri.parse(item.url));
            intents.setClass(owner.getActivity(), VideoPlayer.class);
            Bundle bundle = new Bundle();
            bundle.putString("uri", item.url);
            bundle.putString("id", item.id);
            bundle.putString("name", item.name);
            intents.putExtras(bundle);
            intents.setDataAndType(Uri.parse(item.url), "video/mp4");
            owner.startActivity(intents);
            break;
        }
        case Ebook:{
            // The e-book id is passed twice, as id in the bundle and as key_book_id, alongside
            // name and orientation.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setClass(owner.getActivity(), EbookDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("id", item.id);
            bundle.putString("name", item.name);
            bundle.putString("orientation", item.orientation);
            intent.putExtras(bundle);
            intent.putExtra("key_book_id", item.id);
            owner.startActivity(intent);
            break;
        }
        // Any other courseware type is ignored and the tap does nothing.
        default:
            break;
        }
    }

}
