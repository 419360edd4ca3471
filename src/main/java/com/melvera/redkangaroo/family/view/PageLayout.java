/*
 * Abstract base for editable course pages. It holds a Courseware.Page, the shared ImageLoader and
 * a Messenger link to MessageService. A subclass binds with doBindService and a
 * BindServiceConnection; once connected, that connection sends a what-140 message carrying the
 * class name and the message codes of interest, with mMessenger as the reply address.
 * doUnbindService sends the same data as what 142 and then unbinds. getData and sendMessage only
 * send while bound and connected, and report whether the send went through. mMessenger is never
 * assigned here, so whatever a subclass stores there becomes the reply address.
 */
package com.melvera.redkangaroo.family.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.model.Courseware;
import com.melvera.redkangaroo.family.service.MessageService;

public abstract class PageLayout extends LinearLayout implements View.OnClickListener {
    public static final int MODE_CREATE = 0;
    public static final int MODE_EDIT = 1;

    public int mMode = MODE_CREATE;
    public int mTemplate;
    public final Courseware.Page mPage = new Courseware.Page();
    protected final ImageLoader mImageLoader = ImageLoader.getInstance();
    protected Messenger mService = null;
    protected boolean mIsBound;
    protected Messenger mMessenger;
    /**
     * Public flag that this class never writes.
     */
    public boolean mChanged = false;

    public PageLayout(Context context) {
        super(context);
    }

    public PageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public abstract void initPage(Courseware.Page page);

    public abstract Courseware.Page getPage();

    public abstract void addAudio(String mime, String location);

    public abstract void addVideo(String mime, String location);

    public abstract void addPdf(String mime, String location);

    public abstract void displayImage(String mime, String location);

    protected final void doBindService(Context context, ServiceConnection serviceConnection) {
        context.bindService(new Intent(context, MessageService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // mIsBound becomes true as soon as the bind is requested, whatever bindService returns.
        // mService stays null until onServiceConnected runs.
        mIsBound = true;
    }

    protected final void doUnbindService(Context context, ServiceConnection serviceConnection, String name, int[] interestedMessages) {
        // Does nothing when not bound. A failed send is ignored and the service is still unbound.
        if (mIsBound) {
            if (mService != null) {
                Bundle bundle = new Bundle();
                bundle.putString("key_class_name", name);
                bundle.putIntArray("key_interested_message", interestedMessages);
                // Carries the same bundle keys as the what-140 message sent on connect.
                Message msg = Message.obtain(null, 142);
                msg.setData(bundle);
                msg.replyTo = mMessenger;

                try {
                    mService.send(msg);
                } catch (RemoteException ignored) {
                }
            }
            context.unbindService(serviceConnection);
            mIsBound = false;
        }
    }

    protected final boolean getData(Bundle bundle) {
        // true only means the what-117 message was sent; no reply is awaited.
        boolean success = false;

        if (mIsBound) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, 117);
                    msg.setData(bundle);
                    mService.send(msg);
                    success = true;
                } catch (RemoteException ignored) {
                }
            }
        }

        return success;
    }

    protected final boolean sendMessage(int what, Bundle bundle) {
        boolean success = false;

        if (mIsBound) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, what);
                    // A null bundle sends the message with no data. No reply address is set here.
                    if (bundle != null) {
                        msg.setData(bundle);
                    }
                    mService.send(msg);
                    success = true;
                } catch (RemoteException ex) {

                }
            }
        }

        return success;
    }
    /**
     * Created with the key and message codes to register; an instance is passed to doBindService.
     */
    protected final class BindServiceConnection implements ServiceConnection {
        private final String mKey;
        private final int[] mMessages;

        public BindServiceConnection(String key, int[] interestedMessage) {
            mKey = key;
            mMessages = interestedMessage;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // mService is set before the registration is sent, so getData and sendMessage work
            // from here on.
            mService = new Messenger(service);
            Bundle bundle = new Bundle();
            bundle.putString("key_class_name", mKey);
            bundle.putIntArray("key_interested_message", mMessages);
            Message msg = Message.obtain(null, 140);
            msg.setData(bundle);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException ignored) {

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // mService becomes null while mIsBound stays true, so sends return false until the
            // service reconnects.
            mService = null;
        }
    }
}
