/*
 * Sliding-menu base screen whose onCreate, unlike its siblings, is public. It reports app start to
 * Umeng push and session resume and pause to Umeng analytics. It also gives subclasses a
 * MessageService channel: bind with a MessageServiceConnection, which registers the class name and
 * codes in a code 140 message once connected. The screen then sends requests while connected and
 * unregisters with code 142 before unbinding.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.melvera.redkangaroo.family.service.MessageService;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class BaseMenuFragmentActivity extends SlidingFragmentActivity{
	/**
	 * Attached as replyTo when registering and unregistering; subclasses set it before calling
	 * bindToMessageService.
	 */
	protected Messenger replyMessenger;

	/**
	 * Written by MessageServiceConnection: set on connect, nulled on disconnect.
	 */
	protected Messenger serviceMessenger = null;
	/**
	 * True from the bind request until unbinding, independent of whether the service has connected
	 * yet.
	 */
	protected boolean bound;

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// - MessageService

	/**
	 * Bind to MessageService and register client messenger
	 * 
	 * @param connection
	 */
	protected final void bindToMessageService(ServiceConnection connection) {
		final Intent intent = new Intent(this, MessageService.class);
		bindService(intent, connection, BIND_AUTO_CREATE);
		bound = true;
	}

	/**
	 * Unregister client messenger and unbind from MessageService
	 * 
	 * @param connection
	 * @param className
	 * @param interestedMessages
	 */
	protected final void unbindFromMessageService(ServiceConnection connection, String className,
			int[] interestedMessages) {
		// Guards against unbinding twice or unbinding something never bound.
		if (bound) {
			if (serviceMessenger != null) {
				final Bundle data = new Bundle();
				data.putString("key_class_name", className);
				data.putIntArray("key_interested_message", interestedMessages);

				Message msg = Message.obtain(null, 142);
				msg.setData(data);
				msg.replyTo = replyMessenger;

				try {
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
				}
			}

			// Runs after the unregister attempt so that message still reaches the service through
			// the binding.
			unbindService(connection);
			bound = false;
		}
	}

	/**
	 * Returns false without sending when not bound or not connected; a RemoteException also yields
	 * false.
	 */
	protected final boolean sendBundleMessage(Bundle data) {
		boolean sended = false;

		if (bound && serviceMessenger != null) {
			try {
				final Message msg = Message.obtain(null, 117);
				msg.setData(data);
				serviceMessenger.send(msg);

				sended = true;
			} catch (RemoteException e) {
			}
		}

		return sended;
	}

	/**
	 * Code chosen by the caller; a null bundle is left off the message.
	 */
	protected final boolean sendMessage(int what, Bundle data) {
		boolean sended = false;

		if (bound && serviceMessenger != null) {
			try {
				final Message msg = Message.obtain(null, what);
				if (data != null) {
					msg.setData(data);
				}
				serviceMessenger.send(msg);

				sended = true;
			} catch (RemoteException e) {
			}
		}

		return sended;
	}

	protected final class MessageServiceConnection implements ServiceConnection {
		private final String className;
		private final int[] interestedMessages;

		public MessageServiceConnection(String className, int[] interestedMessages) {
			this.className = className;
			this.interestedMessages = interestedMessages;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// From here on the outer send helpers can reach the service.
			serviceMessenger = new Messenger(service);

			final Bundle data = new Bundle();
			data.putString("key_class_name", className);
			data.putIntArray("key_interested_message", interestedMessages);

			// Registration message carrying the class name, interested codes and reply messenger.
			final Message msg = Message.obtain(null, 140);
			msg.setData(data);
			msg.replyTo = replyMessenger;

			try {
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so both send helpers stop sending; bound is left unchanged.
			serviceMessenger = null;
		}
	}
}
