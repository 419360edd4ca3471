/*
 * Shows the user's children and keeps the list current through a bound message service. onCreate
 * builds a handler that holds the fragment only weakly, wraps it as the reply messenger, binds the
 * service through a connection built from TAG and the request codes, and logs a user action.
 * Service messages reach IncomingHandler. Codes 116 and 141 start a refresh, and 118 carries a
 * response whose key_request_code selects a parser. A refresh sends a children query with the
 * saved token. The reply replaces the children list and switches between the loading, empty and
 * error views. The login, token and user-info replies each store the returned user id and token,
 * then refresh.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.adapter.ClassListAdapter;
import com.melvera.redkangaroo.family.model.ChildInfo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassShareFragment extends BaseTopicFragment implements View.OnClickListener {

	public static final String TAG = ClassShareFragment.class.getCanonicalName();
	
	private IncomingHandler handler;
	
	private ListView childList;
	private ClassListAdapter adapter;
	private ViewStub loadingStub;
	private LinearLayout loadingView;
	private LinearLayout emptyView;
	private LinearLayout errorView;
	private Button refreshButton;

	/**
	 * The same array goes to the connection and to unbindMessageService in onDestroy, so binding
	 * and unbinding cover the same codes.
	 */
	private final int[] requestCodes = {141, 117, 118, 128, 116};
	
	private ServiceConnection serviceConnection = new MessageServiceConnection(TAG, requestCodes);
	
	/**
	 * This list is package-private so ChildClickListener can read it. It is filled in place by
	 * handleClassListResult and never reassigned.
	 */
	final ArrayList<ChildInfo> children = new ArrayList<ChildInfo>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		handler = new IncomingHandler(this);
        replyMessenger = new Messenger(handler);
        
        // This binding is undone in onDestroy with the same connection object.
        bindMessageService(getActivity(), serviceConnection);

        // The visit is logged with the current user's id, or with null when no user is set.
        final UserInfo3 mInfo = RedKangaroo.getInstance().getCurrentUser();
        if (mInfo != null) {
        	(new UserActionTask(mInfo.userId, "家园互动_班级新鲜事")).start();
        } else {
        	(new UserActionTask(null, "家园互动_班级新鲜事")).start();
        }
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The loading stub is only looked up here. It is not inflated until the first showLoading
		// call.
		RelativeLayout mFragmentView = (RelativeLayout) View.inflate(getActivity(), R.layout.class_share, null);
		
		childList = (ListView) mFragmentView.findViewById(R.id.child_list);
		adapter = new ClassListAdapter(getActivity(), children);
		childList.setAdapter(adapter);
		childList.setOnItemClickListener(new ChildClickListener(this));
		
		loadingStub = (ViewStub) mFragmentView.findViewById(R.id.loading_stub);
		errorView = (LinearLayout) mFragmentView.findViewById(R.id.list_error_view);
		emptyView = (LinearLayout) mFragmentView.findViewById(R.id.list_empty_view);
		
		refreshButton = (Button) mFragmentView.findViewById(R.id.action_refresh);
		
		refreshButton.setOnClickListener(this);
		
		return mFragmentView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unbindMessageService(getActivity(), serviceConnection, TAG, requestCodes);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// This only logs the request code. No result is acted on.
		Log.e("rk", "MyClassFragment -> onActivityResult: " + requestCode);
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			
			case R.id.action_refresh:
				refreshClassList();
				break;
		}
	}

	/**
	 * Shows loading, then queries children with the token in default preferences. If no token was
	 * ever stored, a null token is sent. The reply comes back later through IncomingHandler, where
	 * request code 302 is routed to handleClassListResult.
	 */
	private final void refreshClassList() {
		
		showLoading();

		final String mToken = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                "key_user_token", null);
		final HashMap<String, Object> mData = new HashMap<String, Object>();
		mData.put("token", mToken);
		
		sendBundleMessage(ApiRequests.ChildrenApi.ChildrenQueryByPid.buildBundle(mData));
	}
	
	/**
	 * Success needs all of these: a status of "200", a non-empty body, a JSON code of 1, and a
	 * children key. The result array is read as [status, body]. Entries that ChildInfo.fromJson
	 * returns null for are skipped, so a reply with 3 entries where one returns null gives 2
	 * children.
	 */
	private final void handleClassListResult(Bundle data) {
		
		boolean isSuccess = false;
		// Entries are first collected in a separate list. If a JSONException stops the loop
		// partway, children keeps its previous contents.
		final ArrayList<ChildInfo> childList = new ArrayList<ChildInfo>();

		if (data != null) {
			final String[] result = data.getStringArray("key_received_data");

			if (result[0].equals("200") && AppUtils.isNotEmpty(result[1])) {
				try {
					final JSONObject resp = new JSONObject(result[1]);

					switch (resp.getInt("code")) {

						case 1:
							if (resp.has("children")) {
								final JSONArray childArray = resp.getJSONArray("children");
								final int childSize = childArray.length();
								
								for (int i = 0; i < childSize; ++i) {
									ChildInfo child = ChildInfo.fromJson(childArray.getJSONObject(i));
									if (child != null)
										childList.add(child);
								}

								// Clearing and refilling, instead of assigning a new list, keeps
								// the same object that was handed to the adapter and that
								// ChildClickListener reads.
								children.clear();
								children.addAll(childList);
								
								// The adapter is null until createView has run.
								if (adapter != null)
									adapter.notifyDataSetChanged();
								
								isSuccess = true;
							} else {
								isSuccess = false;
							}
							break;
							
						case 0:
						default:
							break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse classes: " + e.getMessage());
					isSuccess = false;
				}
			}
		}
		
		// Loading is hidden in every outcome, before the empty and error views are chosen.
		hideLoading();
		
		// On success with rows, both views are hidden. On success with no rows, only the empty
		// view shows. On failure, only the error view shows, and the rows from the previous load
		// stay in the list.
		if (isSuccess) {

			if (children.size() > 0) {
				if (emptyView != null && emptyView.getVisibility() != View.GONE)
					emptyView.setVisibility(View.GONE);
				if (errorView != null && errorView.getVisibility() != View.GONE)
					errorView.setVisibility(View.GONE);
			} else {
				if (emptyView != null && emptyView.getVisibility() != View.VISIBLE)
					emptyView.setVisibility(View.VISIBLE);
				if (errorView != null && errorView.getVisibility() != View.GONE)
					errorView.setVisibility(View.GONE);
			}
			
		} else {
			
			if (emptyView != null && emptyView.getVisibility() != View.GONE)
				emptyView.setVisibility(View.GONE);
			if (errorView != null && errorView.getVisibility() != View.VISIBLE)
				errorView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The first call inflates the stub, which displays the inflated layout. A ViewStub can be
	 * inflated only once, so the result is kept in loadingView and later calls just make it
	 * visible.
	 */
	private final void showLoading() {

		if (loadingView != null) {
			if (loadingView.getVisibility() != View.VISIBLE)
				loadingView.setVisibility(View.VISIBLE);
		} else {
			if (loadingStub != null)
				loadingView = (LinearLayout)loadingStub.inflate();
		}
	}
	
	/**
	 * Does nothing if the stub was never inflated.
	 */
	private final void hideLoading() {
		
		if (loadingView != null && loadingView.getVisibility() != View.GONE)
			loadingView.setVisibility(View.GONE);
	}
	
	/**
	 * On code 1 with a parsed user, the user id and token are committed to default preferences
	 * before refreshClassList runs. That order matters, because the refresh reads the token back
	 * from those same preferences.
	 */
	private final void handleLoginResult(Bundle data) {

		boolean isSuccess = false;
		
		if (data != null) {
			String[] result = data.getStringArray("key_received_data");

			if (result[0].equals("200") && AppUtils.isNotEmpty(result[1])) {
				try {
					JSONObject resp = new JSONObject(result[1]);
					switch (resp.getInt("code")) {
						case 1:
							final UserInfo3 userInfo = UserInfo3.fromLoginJson(resp);
							if (userInfo != null) {
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
					                    getActivity()).edit();
					            editor.putString("key_default_user_id", userInfo.userId);
					            editor.putString("key_user_token", userInfo.token);
					            editor.commit();
					            
					            isSuccess = true;
							}
							break;

						default:
							break;
					}
				} catch (JSONException e) {
					// malformed response is treated as a failure
				}
			}
		}
		
		if (isSuccess) {
			refreshClassList();
		}
	
	}
	
	/**
	 * Parses, stores and refreshes the same way as handleLoginResult. It is used for the request
	 * code 101 reply.
	 */
	private final void handleTokenResult(Bundle data) {

		boolean isSuccess = false;
		
		if (data != null) {
			String[] result = data.getStringArray("key_received_data");

			if (result[0].equals("200") && AppUtils.isNotEmpty(result[1])) {
				try {
					JSONObject resp = new JSONObject(result[1]);
					switch (resp.getInt("code")) {
						case 1:
							final UserInfo3 userInfo = UserInfo3.fromLoginJson(resp);
							if (userInfo != null) {
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
					                    getActivity()).edit();
					            editor.putString("key_default_user_id", userInfo.userId);
					            editor.putString("key_user_token", userInfo.token);
					            editor.commit();
					            
					            isSuccess = true;
							}
							break;

						default:
							break;
					}
				} catch (JSONException e) {
					// malformed response is treated as a failure
				}
			}

			if (isSuccess) {
				refreshClassList();
			}
		}
	
	}
	
	/**
	 * Same parsing and storing as handleLoginResult. It is used for the request code 100 reply.
	 */
	private final void handleUserInfoResult(Bundle data) {

		boolean isSuccess = false;
		
		if (data != null) {
			String[] result = data.getStringArray("key_received_data");

			if (result[0].equals("200") && AppUtils.isNotEmpty(result[1])) {
				try {
					JSONObject resp = new JSONObject(result[1]);
					switch (resp.getInt("code")) {
						case 1:
							final UserInfo3 userInfo = UserInfo3.fromLoginJson(resp);
							if (userInfo != null) {
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
					                    getActivity()).edit();
					            editor.putString("key_default_user_id", userInfo.userId);
					            editor.putString("key_user_token", userInfo.token);
					            editor.commit();
					            
					            isSuccess = true;
							}
							break;

						default:
							break;
					}
				} catch (JSONException e) {
					// malformed response is treated as a failure
				}
			}
		}

		if (isSuccess) {
			refreshClassList();
		}
	
	}
	
	/**
	 * The handler is static and holds only a weak reference, so queued messages do not keep the
	 * fragment reachable.
	 */
	private static final class IncomingHandler extends Handler {
		
		private final WeakReference<ClassShareFragment> fragmentRef;
		
		public IncomingHandler(ClassShareFragment fragment) {
			fragmentRef = new WeakReference<ClassShareFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			final ClassShareFragment fragment = fragmentRef.get();
			// If the fragment has already been collected, the message is dropped.
			if (fragment != null) {
				
				final Bundle data = msg.getData();
				// This is read for every message but used only under 118. A missing key reads as
				// 0, which matches no case and falls to default.
				final int respCode = data.getInt("key_request_code");
				
				switch (msg.what) {
				
					case 116:
					case 141:
						fragment.refreshClassList();
						break;

					// Code 118 carries a service response. The nested switch picks the parser by
					// the code of the request it answers.
					case 118:
						
						// For example, a 118 message with request code 104 goes to
						// handleLoginResult. On success that stores the token and calls
						// refreshClassList, whose reply later arrives as 118 with request code 302
						// and fills the list.
						switch (respCode) {
						
							case 302:
								fragment.handleClassListResult(data);
								break;	
								
							case 104:
								fragment.handleLoginResult(data);
								break;
								
							case 101:
								fragment.handleTokenResult(data);
								break;
								
							case 100:
								fragment.handleUserInfoResult(data);
								break;
								
							default:
								break;
						}
						
						break;
						
					default:
						break;
				}
			}
		}
	}
}
