/*
 * Gives topic fragments a shared base for talking to MessageService through Messengers.
 * bindMessageService starts the binding. When it connects, MessageServiceConnection registers the
 * subclass's class name and message codes, with replyMessenger as the reply target.
 * sendBundleMessage and sendMessage then post requests, and unbindMessageService unregisters and
 * unbinds. onCreateView builds the root view once through createView and reuses it after that.
 * onResume and onPause report session time to the analytics agent.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvera.redkangaroo.family.service.MessageService;
import com.umeng.analytics.MobclickAgent;

/**
 * Subclasses must set replyMessenger before binding, because the registration message sent on
 * connection carries it as replyTo.
 */
public abstract class BaseTopicFragment extends Fragment {
	protected View rootView;
	/**
	 * Set true as soon as binding is requested, before any connection exists, so senders also
	 * check serviceMessenger.
	 */
	protected boolean serviceBound;
	/**
	 * Null until onServiceConnected runs and again after the service disconnects, and every send
	 * path checks it.
	 */
	protected Messenger serviceMessenger = null;
	protected Messenger replyMessenger;
	
	protected final class MessageServiceConnection implements ServiceConnection {
		private final int[] interestedMessages;
		private final String className;
		
		public MessageServiceConnection(String className, int[] interestedMessages) {
			this.className=className;
			this.interestedMessages=interestedMessages;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the service's binder so later calls to sendBundleMessage and sendMessage can
			// reach the service.
			serviceMessenger = new Messenger(service);
			final Bundle bundle = new Bundle();
			bundle.putString("key_class_name", this.className);
			bundle.putIntArray("key_interested_message", this.interestedMessages);
			// register the interested messages with the service
			Message message = Message.obtain(null, 140);
			message.setData(bundle);
			message.replyTo = replyMessenger;
			// A failed registration is dropped silently, and the fragment then gets no replies.
			try {
				serviceMessenger.send(message);
			} catch (RemoteException e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceMessenger = null;
		}
		
	}
	
	protected final void bindMessageService(Context context,
			ServiceConnection conn) {
		context.bindService(new Intent(context, MessageService.class), conn,
				Context.BIND_AUTO_CREATE);
		serviceBound = true;
	}

	protected final void unbindMessageService(Context context,
			ServiceConnection conn, String className, int[] interestedMessages) {
		// Does nothing unless bindMessageService ran first, so a second call or an unpaired call
		// is harmless.
		if (serviceBound) {
			// Unregistration is only attempted while connected, but unbindService still runs when
			// the connection never came up.
			if (serviceMessenger != null) {
				final Bundle bundle = new Bundle();
				bundle.putString("key_class_name", className);
				bundle.putIntArray("key_interested_message", interestedMessages);
				// unregister the interested messages from the service
				Message message = Message.obtain(null, 142);
				message.setData(bundle);
				message.replyTo = replyMessenger;
				try {
					serviceMessenger.send(message);
				} catch (RemoteException e) {
				}
			}
			context.unbindService(conn);
			serviceBound = false;
		}
	}
	
	/**
	 * Called only while rootView is null, so it runs once per fragment instance even if the view
	 * is requested many times.
	 */
	public abstract View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = createView(inflater, container, savedInstanceState);
			return rootView;
		} else {
			// 之前创建过rootView，则移除
			final ViewGroup parent = (ViewGroup) rootView.getParent();
			// A tab host that detached the fragment has already taken the view out of its parent.
			if (parent != null) {
				parent.removeView(rootView);
			}
			// Returning the same view keeps its widgets and adapter state across view re-creation.
			return rootView;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// if result need processing, override this method.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns false without sending when not bound, not yet connected, or when the send throws.
	 * Callers that ignore the result lose the request silently.
	 */
	protected final boolean sendBundleMessage(final Bundle bundle) {
		boolean success = false;
		if (serviceBound && (serviceMessenger != null)) {
			try {
				// forward the request bundle to the service
				final android.os.Message msg = android.os.Message.obtain(null, 117);
				
				msg.setData(bundle);
				serviceMessenger.send(msg);
				success = true;
			} catch (RemoteException e) {
			}
		}

		return success;
	}
	
	
	protected final boolean sendMessage(int what, Bundle extra) {
		boolean success = false;
		if (serviceBound && (serviceMessenger != null)) {
			try {
				// The what code comes from the caller. A null extra leaves the message with an
				// empty data bundle.
				final android.os.Message msg = android.os.Message.obtain(null, what);
				if (extra != null) {
					msg.setData(extra);
				}
				serviceMessenger.send(msg);
				success = true;
			} catch (RemoteException e) {
			}
		}
		return success;
	}
	@Override
	public void onResume() {
		super.onResume();
		//统计时长
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}

}
