/*
 * Fragment-based base screen that reports app start to Umeng push and resume and pause to Umeng
 * analytics, and wires subclasses to MessageService through Messengers. Subclasses set
 * replyMessenger and bind with a MessageServiceConnection. That connection captures the service
 * messenger and registers with a code 140 message. sendBundleMessage and sendMessage work only
 * while bound and connected, and unbindFromMessageService unregisters with code 142 before
 * releasing the binding.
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
import android.support.v4.app.FragmentActivity;

import com.melvera.redkangaroo.family.service.MessageService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class BaseFragmentActivity extends FragmentActivity{
	/**
	 * Sent as replyTo on registration and unregistration, so subclasses assign it before binding.
	 */
	protected Messenger replyMessenger;

	protected Messenger serviceMessenger = null;
	/**
	 * Set at the bind request rather than on connection; cleared only by unbindFromMessageService.
	 */
	protected boolean bound;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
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
		// Connection happens asynchronously; until onServiceConnected runs, both send helpers
		// return false.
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
		if (bound) {
			// Unregistering needs a live messenger; without one the binding is simply released.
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

			unbindService(connection);
			bound = false;
		}
	}

	/**
	 * Sends data under code 117 without a reply address; the result says only whether send raised
	 * no RemoteException.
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
	 * The code is caller-supplied, and data is attached only when non-null.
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

	/**
	 * One instance per screen, since it writes that screen's serviceMessenger on connect.
	 */
	protected final class MessageServiceConnection implements ServiceConnection {
		private final String className;
		private final int[] interestedMessages;

		public MessageServiceConnection(String className, int[] interestedMessages) {
			this.className = className;
			this.interestedMessages = interestedMessages;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceMessenger = new Messenger(service);

			final Bundle data = new Bundle();
			data.putString("key_class_name", className);
			data.putIntArray("key_interested_message", interestedMessages);

			// Carries the class name, the interested codes and replyMessenger so the service can
			// route replies back here.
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
			// Leaves bound true; later sends fail quietly until the service reconnects.
			serviceMessenger = null;
		}
	}
}
