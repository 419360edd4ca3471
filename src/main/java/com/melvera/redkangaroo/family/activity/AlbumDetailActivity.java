/*
 * Lists the photos of one gallery, whose id comes from the intent, in a grid. loadAlbum resets the
 * status views, empties the shared photo list and requests the image list through the message
 * service. AlbumHandler sends replies with request code 1901 to parseAlbum, which fills the list
 * or shows the empty or error view. Replies with code 1903 or 1904 and code 1 reload the list.
 * Service notifications 141, 174 and 175, and an OK result for REQUEST_REFRESH, also reload it.
 */
package com.melvera.redkangaroo.family.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.adapter.PhotoGridAdapter;
import com.melvera.redkangaroo.family.model.Photo;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request code checked in onActivityResult; a RESULT_OK reply for it reloads the gallery.
	 */
	private static final int REQUEST_REFRESH = 1;

	public static final String className = AlbumDetailActivity.class.getCanonicalName();
	// message codes: gallery info changed, task started, data received, two picture change notifications
	private static final int[] messageCodes = { 141, 117, 118, 175, 174 };
	private SharedPreferences preferences;
	/**
	 * The same className and code array are passed to unbind in onDestroy.
	 */
	private ServiceConnection serviceConnection = new MessageServiceConnection(className, messageCodes);
	TextView titleView;
	TextView descriptionView;
	private LinearLayout loadingView; // 加载中
	private ViewStub loadingStub;
	private LinearLayout errorView; // 错误
	private LinearLayout emptyView; // 空
	private GridView gridView; // 列表
	private PhotoGridAdapter adapter;
	/**
	 * The adapter holds this same list. It is cleared and refilled in place, and
	 * notifyDataSetChanged makes the grid pick up each change.
	 */
	final ArrayList<Photo> albums = new ArrayList<Photo>();
	private Button refreshButton;
	private ImageButton backButton;
	private AlbumHandler handler;
	/**
	 * The "" defaults are replaced whenever an intent exists; getStringExtra gives null for a
	 * missing extra, which then reaches the title and description views.
	 */
	private String albumId = "", albumTitle = "", albumDescription = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_detail_layout);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Intent it = getIntent();
		if (it != null)
		{
			albumId = it.getStringExtra("key_id");
			albumTitle = it.getStringExtra("key_title");
			albumDescription = it.getStringExtra("key_description");
		}
		handler = new AlbumHandler(this);
		replyMessenger = new Messenger(handler);
		bindToMessageService(serviceConnection);
		titleView = (TextView) findViewById(R.id.txt_title);
		titleView.setText(albumTitle);
		descriptionView = (TextView) findViewById(R.id.txt_description);
		descriptionView.setText(albumDescription);
		gridView = (GridView) findViewById(R.id.grid_view);
		adapter = new PhotoGridAdapter(AlbumDetailActivity.this, albums);
		loadingStub = (ViewStub) findViewById(R.id.loading_stub);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AlbumPicClickListener(this));
		// If the layout has no loading_view, this is null and loadAlbum inflates loadingStub
		// instead.
		loadingView = (LinearLayout) findViewById(R.id.loading_view);
		errorView = (LinearLayout) findViewById(R.id.error_view);
		emptyView = (LinearLayout) findViewById(R.id.empty_view);
		refreshButton = (Button) findViewById(R.id.action_refresh);
		refreshButton.setOnClickListener(this);
		backButton = (ImageButton) findViewById(R.id.action_back);
		backButton.setOnClickListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unbindFromMessageService(serviceConnection, className, messageCodes);
	}

	/**
	 * Hides the error and empty views and shows the loading view. It then clears the list and
	 * notifies the adapter, so the grid is empty while the request is pending. The token is sent
	 * as read, even when it is null.
	 */
	private final void loadAlbum()
	{
		Log.d("rk", "loadAlbum   aaa");
		if (errorView != null)
		{
			if (errorView.getVisibility() != View.GONE)
				errorView.setVisibility(View.GONE);
		}
		if (emptyView != null)
		{
			if (emptyView.getVisibility() != View.GONE)
				emptyView.setVisibility(View.GONE);
		}

		if (loadingView != null)
		{
			if (loadingView.getVisibility() != View.VISIBLE)
				loadingView.setVisibility(View.VISIBLE);
		}
		else
		{
			if (loadingStub != null)
			{
				loadingView = (LinearLayout) loadingStub.inflate();
			}
		}
		albums.clear();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}

		final String token = preferences.getString("key_user_token", null);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("token", token);
		map.put("gid", albumId);
		sendBundleMessage(ApiRequests.GalleryApi.GalleryImageList.buildBundle(map));
	}

	/**
	 * Success needs status "200", a non-empty body, code 1 and an "images" array. Entries that
	 * Photo.fromJson turns into null are skipped: 3 entries with one null give 2 photos. A
	 * successful reply with no photos shows the empty view instead of the grid.
	 */
	private final void parseAlbum(Bundle data)
	{
		Log.d("rk", "parseAlbum  1");
		boolean ret = false;
		ArrayList<Photo> tempList = new ArrayList<Photo>();
		if (data != null)
		{
			Log.d("rk", "parseAlbum 2");
			String[] response = data.getStringArray("key_received_data");
			if (response[0].equals("200") && AppUtils.isNotEmpty(response[1]))
			{
				try
				{
					JSONObject object = new JSONObject(response[1]);
					switch (object.getInt("code"))
					{
					case 1:
						if (object.has("images"))
						{
							Log.d("rk", "parseAlbum 3");
							JSONArray images = object.getJSONArray("images");
							int m = images.length();
							for (int i = 0; i < m; i++)
							{
								Photo photo = Photo.fromJson(images.getJSONObject(i));
								if (photo != null)
								{
									photo.toString();
									tempList.add(photo);
								}
							}
							ret = true;
						}
						else
						{
							ret = false;
						}
						break;
					default:
						ret = false;
						break;
					}
				}
				catch (JSONException e)
				{
					Log.e("rk", "can not parse ebooks: " + e.getMessage());
				}
			}
		}

		// The loading view is hidden in every outcome before the result view is chosen.
		if (loadingView != null)
		{
			if (loadingView.getVisibility() != View.GONE)
				loadingView.setVisibility(View.GONE);
		}

		if (ret)
		{
			int size = tempList.size();
			if (size > 0)
			{
				albums.addAll(tempList);
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

			}
			else
			{
				if (emptyView != null)
				{
					if (emptyView.getVisibility() != View.VISIBLE)
						emptyView.setVisibility(View.VISIBLE);
				}
			}
		}
		else
		{
			if (errorView != null)
			{
				if (errorView.getVisibility() != View.VISIBLE)
				{
					// Focus moves to the refresh button only when the error view is newly shown,
					// so the user can retry at once.
					errorView.setVisibility(View.VISIBLE);
					refreshButton.requestFocus();
				}
			}
		}
	}

	/**
	 * Only code 1 triggers a reload. Other codes and unparsable replies change nothing on screen.
	 */
	private final void parseEditResult(Bundle data)
	{
		boolean ret = false;
		if (data != null)
		{
			String[] response = data.getStringArray("key_received_data");
			if (response[0].equals("200") && AppUtils.isNotEmpty(response[1]))
			{
				try
				{
					JSONObject object = new JSONObject(response[1]);
					switch (object.getInt("code"))
					{
					case 1:
						ret = true;
						break;

					default:
						ret = false;
						break;
					}
				}
				catch (Exception e)
				{
					// malformed response is ignored
				}
			}
		}

		if (ret)
		{
			loadAlbum();
		}

	}

	/**
	 * Works like parseEditResult: a delete confirmed with code 1 reloads the list, and anything
	 * else is silent.
	 */
	private final void parseDeleteResult(Bundle data)
	{
		boolean ret = false;
		if (data != null)
		{
			String[] response = data.getStringArray("key_received_data");
			if (response[0].equals("200") && AppUtils.isNotEmpty(response[1]))
			{
				try
				{
					JSONObject object = new JSONObject(response[1]);
					switch (object.getInt("code"))
					{
					case 1:
						ret = true;
						break;

					default:
						ret = false;
						break;
					}
				}
				catch (Exception e)
				{
					// malformed response is ignored
				}
			}
		}

		if (ret)
		{
			loadAlbum();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.action_back:
			finish();
			break;
		case R.id.action_refresh:
			loadAlbum();
			break;
		default:
			break;
		}
	}

	private static final class AlbumHandler extends Handler {

		private final WeakReference<AlbumDetailActivity> activityRef;

		public AlbumHandler(AlbumDetailActivity activity) {
			activityRef = new WeakReference<AlbumDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			AlbumDetailActivity activity = activityRef.get();
			if (activity == null)
			{
				// Activity has been destroyed, don't process messages anymore.
				return;
			}
			final Bundle data = msg.getData();
			// With no data the request code is 0, which matches none of the branches below.
			final int requestCode = data == null ? 0 : data.getInt("key_request_code");
			switch (msg.what)
			{
			case 118: // data received
				Log.d("rk", "requestCode ==  " + requestCode);
				if (requestCode == 1901)
				{
					activity.parseAlbum(data);
				}
				else if (requestCode == 1903)
				{
					activity.parseEditResult(data);
				}
				else if (requestCode == 1904)
				{
					activity.parseDeleteResult(data);
				}
				break;
			case 141: // gallery info changed
			// 141 falls through to 175, so both reload the list.
			case 175:
				activity.loadAlbum();
				break;
			case 174:
				Log.d("rk", "album MSG_PIC_DATA_CHANGED");
				activity.loadAlbum();
				break;
			default:
				// Codes not listed above go to the base Handler.
				super.handleMessage(msg);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case REQUEST_REFRESH:
			if (resultCode == Activity.RESULT_OK)
			{
				// 刷新相册 返回后的刷新
				loadAlbum();
			}
			break;
		default:
			break;
		}
	}
}
