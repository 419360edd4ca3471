/*
 * Base screen that reports app start to the Umeng push agent and session resume and pause to Umeng
 * analytics, and gives subclasses a Messenger link to MessageService. A subclass sets
 * replyMessenger, then passes a MessageServiceConnection to bindToMessageService. When the service
 * connects, the connection stores serviceMessenger and registers the class name, message codes and
 * reply messenger in a code 140 message. The send helpers then forward requests, and
 * unbindFromMessageService sends a code 142 message with the same name and codes before unbinding.
 */
package com.melvera.redkangaroo.family.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.melvera.redkangaroo.family.service.MessageService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class BaseActivity extends Activity {
    /**
     * Must be assigned before binding, because the connection attaches it as replyTo when it
     * registers.
     */
    protected Messenger replyMessenger;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; both send helpers check
     * it.
     */
    protected Messenger serviceMessenger = null;
    /**
     * Becomes true when the bind is requested, not when the service connects, so senders also test
     * serviceMessenger.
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
        // BIND_AUTO_CREATE starts the service if needed; the connection callback arrives later, so
        // serviceMessenger is still null right after this call.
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
            // If the service never connected, no unregister message goes out, but unbinding still
            // happens; a failed send is ignored too.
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
     * Wraps data in a code 117 message without replyTo. Returns true only when send raised no
     * RemoteException, and false when not bound or not yet connected.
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
     * Works like sendBundleMessage but with a caller-chosen code; a null data leaves the message's
     * bundle empty.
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
     * Holds the name and codes to register and writes the enclosing screen's serviceMessenger, so
     * each instance belongs to one screen.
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

            // Registration message; replyTo lets the service answer this screen.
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
            // Sends return false after this until a reconnect, although bound stays true.
            serviceMessenger = null;
        }
    }
}
