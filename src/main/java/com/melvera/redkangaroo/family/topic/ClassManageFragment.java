/*
 * Shows the current user's children in a grid and keeps the list in step with a bound message
 * service. onCreate creates the handler, wraps it in replyMessenger, binds the service with this
 * class's message codes and logs a user action; createView wires the buttons, the grid, the
 * adapter and the state views. ManageHandler receives service messages: codes 141 and 116 call
 * loadChildren, and 118 carries a server reply that is routed by its request code. loadChildren
 * shows the loading view and sends a children query with the stored token. handleChildrenResponse
 * replaces the shared list and switches between the empty and error views. The three user handlers
 * store a new user id and token and then clear and reload the list.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.activity.ChildDetailActivity;
import com.melvera.redkangaroo.family.activity.CreateChildrenActivity;
import com.melvera.redkangaroo.family.activity.JoinClassActivity;
import com.melvera.redkangaroo.family.adapter.ChildItemAdapter;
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

public class ClassManageFragment extends BaseTopicFragment 
	implements View.OnClickListener, AdapterView.OnItemClickListener 
{
	
	/**
	 * Built in onCreate before replyMessenger wraps it, so service replies reach this handler.
	 */
	private ManageHandler handler;
	
	//----------------------------------------------------------
	// static/instance variables
	
	public static final String CLASS_NAME = ClassManageFragment.class.getCanonicalName();
	
	// Message codes this fragment registers for at the message service
	private static final int [] MESSAGE_CODES = {
		141,
		117,
		118,
		116,
	};
	
	/**
	 * The adapter and every handler share this one instance, which is final; the handlers change
	 * it with clear and addAll instead of replacing it, so the adapter sees every change.
	 */
	private final ArrayList <ChildInfo> children = new ArrayList <ChildInfo> ();
	
	//----------------------------------------------------------
	// UI variables
	
	private ImageButton createChildButton;
	private ImageButton joinClassButton;
	
	private GridView childGrid;
	/**
	 * Null until createView runs, which is why each handler checks it before calling
	 * notifyDataSetChanged.
	 */
	private ChildItemAdapter adapter;
	
	// Empty View; display when list is empty
	private LinearLayout emptyView;	
	
	// Loading View being inflated later
	private ViewStub loadingStub;
	/**
	 * Null until loadChildren first inflates loadingStub; after that it is only shown and hidden.
	 */
	private LinearLayout loadingView;
	
	// Data fetching error view
	private LinearLayout errorView;
	
	// Refresh button
	private Button refreshButton;
	
	// Message service connection
	private ServiceConnection serviceConnection = new MessageServiceConnection(
		CLASS_NAME, MESSAGE_CODES 
	);
	
	//----------------------------------------------------------
	// instance methods
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler must exist before the Messenger wraps it and before binding, or early
		// replies would have no target.
		handler = new ManageHandler(this);
		replyMessenger = new Messenger(handler);
		bindMessageService(
			getActivity(), serviceConnection
		);
		final RedKangaroo app = RedKangaroo.getInstance();
		final UserInfo3 user = app.getCurrentUser();
		// The same action label is logged with the user's id, or with null when no user is
		// current.
		if (user != null) {
			new UserActionTask(
				user.userId, "\u5bb6\u56ed\u4e92\u52a8_\u73ed\u7ea7\u7ba1\u7406"
			).start();
		} else {
			new UserActionTask(
				null, "\u5bb6\u56ed\u4e92\u52a8_\u73ed\u7ea7\u7ba1\u7406"
			).start();
		}
	}
	
	@Override 
	public View createView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
	) {
		LinearLayout root = (LinearLayout) View.inflate(
			getActivity(), R.layout.manage_class, null
		);
		
		createChildButton = (ImageButton) root.findViewById(R.id.action_create_child);
		joinClassButton = (ImageButton) root.findViewById(R.id.action_join_class);
		
		childGrid = (GridView) root.findViewById(R.id.child_grid);
		emptyView = (LinearLayout) root.findViewById(R.id.empty_view);
		loadingStub = (ViewStub) root.findViewById(R.id.loading_stub);
		
		createChildButton.setOnClickListener(this);
		joinClassButton.setOnClickListener(this);
		
		// The adapter gets the same children instance, so later edits to the field show up after
		// notifyDataSetChanged.
		adapter = new ChildItemAdapter(getActivity(), children);
		childGrid.setAdapter(adapter);
		childGrid.setOnItemClickListener(this);
		
		errorView = (LinearLayout) root.findViewById(R.id.child_error_view);
		refreshButton = (Button) root.findViewById(R.id.action_refresh);
		refreshButton.setOnClickListener(this);
		
		return root;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds with the same CLASS_NAME and MESSAGE_CODES that the connection was built with in
		// the field initializer.
		unbindMessageService(
			getActivity(), serviceConnection, CLASS_NAME,
			MESSAGE_CODES
		);
	}
	
	@Override
	public void onClick(View view) {
		Intent intent;
		// Clicks on any id not listed here are ignored.
		switch (view.getId()) {
			case R.id.action_refresh:
				// Clearing first empties the grid while the new query is in flight.
				children.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				loadChildren();
				break;
			case R.id.action_create_child:
				// The create and join buttons each open an activity by its explicit class; neither
				// touches the list.
				intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClass(getActivity(), CreateChildrenActivity.class);
				startActivity(intent);
				break;
			case R.id.action_join_class:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClass(getActivity(), JoinClassActivity.class);
				startActivity(intent);
				break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the same list the adapter shows, so the entry matches the tapped cell.
		final ChildInfo child = children.get(position);
		if (child == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The detail screen receives only the child's id, under "key_id".
		intent.putExtra("key_id", child.id);
		intent.setClass(getActivity(), ChildDetailActivity.class);
		startActivity(intent);
	}
	
	//----------------------------------------------------------
	// private methods
	
	private final void loadChildren() {
		// ViewStub.inflate can run only once, so the first call inflates and caches loadingView,
		// and later calls just make it visible again.
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.VISIBLE) {
				loadingView.setVisibility(View.VISIBLE);
			}
		} else {
			if (loadingStub != null) {
				loadingView = (LinearLayout) loadingStub.inflate();
			}
		}
		
		// Remove empty view
		if (emptyView != null) {
			if (emptyView.getVisibility() != View.GONE) {
				emptyView.setVisibility(View.GONE);
			}
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
			getActivity()
		);
		// Reads the token that the user handlers write, so after a user change this query uses the
		// new token; it is null if none was ever stored.
		String token = prefs.getString(
			"key_user_token", null
		);
		final HashMap <String, Object> params = new HashMap <String, Object> ();
		params.put("token", token);
		sendBundleMessage(
			ApiRequests.ChildrenApi.ChildrenQueryByPid.buildBundle(params)
		);
	}
	
	private final void handleChildrenResponse(Bundle data) {
		// Parses into a local list that shadows the field, so a failed or partial parse leaves the
		// shown list untouched.
		final ArrayList <ChildInfo> children = new ArrayList <ChildInfo> ();
		// Do data parsing
		boolean ok = false;
		if (data != null) {
			final String[] resp = data.getStringArray("key_received_data");
			// resp[0] must be "200" and resp[1] a non-empty JSON body; anything else skips parsing
			// and counts as failure.
			if (resp[0].equals("200") && AppUtils.isNotEmpty(resp[1])) {
				final JSONObject root;
				try {
					root = new JSONObject(resp[1]);
					final int code = root.getInt("code");
					// Only code 1 is accepted, and code 1 without a "children" key also leaves ok
					// false.
					switch (code) {
						case 1:
							if (root.has("children") == true) {
								final JSONArray childrenData = root.getJSONArray("children");
								final int count = childrenData.length();
								for (int i = 0; i < count; i++) {
									// Entries for which fromJson returns null are dropped, so the
									// list never holds null.
									final ChildInfo child = ChildInfo.fromJson(
										childrenData.getJSONObject(i)
									);
									if (child != null) {
										children.add(child);
									}
								}
								// ok is set only after the whole loop, so a JSONException on any
								// entry makes the entire reply count as failed.
								ok = true;
							} // End if
							break;
					} // End switch
				} catch (JSONException ex) {
					Log.e("rk", "can not parse class: " + ex.getMessage());
				} // End try-catch
			} // End if
		} // End if
		// Remove wait bar
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.GONE) {
				loadingView.setVisibility(View.GONE);
			}
		}
		// The loading view was hidden above in both outcomes. For example,
		// {"code":1,"children":[]} clears the list, shows the empty view and hides the error view,
		// while {"code":0} keeps the old list, shows a toast and shows the error view.
		if (ok == true) {
			// The reply replaces the shown list; an empty one turns the empty view on.
			this.children.clear();
			this.children.addAll(children);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// This is the local list, whose size equals the field's size after addAll.
			if (children.size() > 0) {
				if (emptyView != null) {
					if (emptyView.getVisibility() != View.GONE) {
						emptyView.setVisibility(View.GONE);
					}
				}
			} else {
				if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
					emptyView.setVisibility(View.VISIBLE);
				}
			}
			if (errorView != null) {
				if (errorView.getVisibility() != View.GONE) {
					errorView.setVisibility(View.GONE);
				}
			}
		} else {
			Toast.makeText(
				getActivity(), R.string.fetch_data_failed, Toast.LENGTH_SHORT
			).show();
			if (errorView != null) {
				if (errorView.getVisibility() != View.VISIBLE) {
					errorView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * On code 1 with a user that parses, stores the user id and token and then reloads; a null
	 * user, any other code or a JSON error changes nothing and shows nothing.
	 */
	private final void handleUserSwitchResponse(Bundle data) {
		boolean ok = false;
		if (data != null) {
			final String[] resp = data.getStringArray("key_received_data");
			if (resp[0].equals("200") && AppUtils.isNotEmpty(resp[1])) {
				try {
					final JSONObject root = new JSONObject(resp[1]);
					final int code = root.getInt("code");
					switch (code) {
						case 1:
							final UserInfo3 user = UserInfo3.fromLoginJson(root);
							if (user == null) {
								break;
							}
							ok = true;
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
								getActivity()
							);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("key_default_user_id", user.userId);
							editor.putString("key_user_token", user.token);
							// commit finishes before loadChildren reads "key_user_token" back a
							// few lines later.
							editor.commit();
							break;
					}
				} catch (JSONException ex) {
				}
			}
		}
		if (ok == true) {
			// Attempt to reload
			children.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			loadChildren();
		}
	}
	
	/**
	 * Same flow and same stored keys as handleUserSwitchResponse, but reached through request code
	 * 101.
	 */
	private final void handleUserSaveResponse(Bundle data) {
		boolean ok = false;
		if (data != null) {
			final String[] resp = data.getStringArray("key_received_data");
			if (resp[0].equals("200") && AppUtils.isNotEmpty(resp[1])) {
				try {
					final JSONObject root = new JSONObject(resp[1]);
					final int code = root.getInt("code");
					switch (code) {
						case 1:
							final UserInfo3 user = UserInfo3.fromLoginJson(root);
							if (user == null) {
								break;
							}
							ok = true;
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
								getActivity()
							);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("key_default_user_id", user.userId);
							editor.putString("key_user_token", user.token);
							editor.commit();
							break;
					}
				} catch (JSONException ex) {
				}
			}
		}
		if (ok == true) {
			// Attempt to reload
			children.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			loadChildren();
		}
	}
	
	/**
	 * Same effect as the other two user handlers, reached through request code 100; here the null
	 * check wraps the save instead of breaking out early.
	 */
	private final void handleAddUserResponse(Bundle data) {
		boolean ok = false;
		if (data != null) {
			final String[] resp = data.getStringArray("key_received_data");
			if (resp[0].equals("200") && AppUtils.isNotEmpty(resp[1])) {
				try {
					final JSONObject root = new JSONObject(resp[1]);
					final int code = root.getInt("code");
					switch (code) {
						case 1:
							final UserInfo3 user = UserInfo3.fromLoginJson(root);
							if (user != null) {
								ok = true;
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
									getActivity()
								);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("key_default_user_id", user.userId);
								editor.putString("key_user_token", user.token);
								editor.commit();
							}
							break;
					}
				} catch (JSONException ex) {
				}
			}
		}
		if (ok == true) {
			// Attempt to reload
			children.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			loadChildren();
		}
	}
	
	/**
	 * A static class, so it holds no hidden reference to the fragment; the weak reference lets the
	 * fragment be collected, and messages that arrive after that are dropped.
	 */
	private final static class ManageHandler extends Handler {
		
		private final WeakReference <ClassManageFragment> activityRef;
		
		public ManageHandler(ClassManageFragment activity) {
			activityRef = new WeakReference <ClassManageFragment> (activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final ClassManageFragment activity = activityRef.get();
			if (activity != null) {
				final Bundle data = msg.getData();
				// Read for every message but used only for 118; getInt returns 0 when the key is
				// missing, which matches no branch.
				final int requestCode = data.getInt("key_request_code");
				// Code 117 is registered but has no case here, so it is ignored.
				switch (msg.what) {
					case 141:
					case 116:
						activity.loadChildren();
						break;
					case 118:
						// Dispatch the server response by its request code
						if (requestCode == 302) {
							// For example, a 118 message with request code 302 refreshes the grid,
							// while any request code other than 302, 104, 101 or 100 is ignored.
							activity.handleChildrenResponse(data);
						} else if (requestCode == 104) {
							activity.handleUserSwitchResponse(data);
						} else if (requestCode == 101) {
							activity.handleUserSaveResponse(data);
						} else if (requestCode == 100) {
							activity.handleAddUserResponse(data);
						}
						break;
				}
			}
		}
		
	}

}
