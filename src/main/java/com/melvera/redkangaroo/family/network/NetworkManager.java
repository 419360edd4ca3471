package com.melvera.redkangaroo.family.network;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.util.NetUtils;
import com.melvera.redkangaroo.family.model.UploadFile;
import com.melvera.redkangaroo.family.service.MessageService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton that runs one NetworkTask per URL and relays their results to
 * MessageService through a Messenger.
 */
public class NetworkManager {
    public static final String CLASS_NAME = NetworkManager.class.getCanonicalName();
    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built instance.
     */
    private static volatile NetworkManager instance = null;
    private final Context context;
    /**
     * Keyed by request URL before query parameters are appended; at most one live task per URL.
     */
    private final ConcurrentHashMap<String, NetworkTask> tasks;
    private ReplyHandler replyHandler;
    final Messenger replyMessenger;
    Messenger serviceMessenger = null;
    /**
     * Created at field initialisation so it exists before the constructor calls bindService.
     */
    private ServiceConnection serviceConnection = new NetworkServiceConnection(this);
    private boolean bound;

    private NetworkManager(Context context){
        this.context = context;
        replyHandler = new ReplyHandler();
        replyMessenger = new Messenger(replyHandler);
        tasks = new ConcurrentHashMap<>();
        bindService();
    }

    void bindService() {
        this.context.bindService(new Intent(this.context, MessageService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as binding is requested, not when the service connects, so serviceMessenger
        // may still be null while bound is true.
        bound = true;
    }

    void unbindService() {
        if (bound) {
            // Message 142 is sent only if the connection has already come up; unbinding still
            // happens either way.
            if (serviceMessenger != null) {
                try {
                    Bundle data = new Bundle();
                    data.putString("key_class_name", CLASS_NAME);

                    Message message = Message.obtain(null, 142);
                    message.setData(data);
                    serviceMessenger.send(message);
                } catch (RemoteException e) {

                }
            }
            this.context.unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * The context passed on first use is kept for the life of the instance; later calls ignore
     * their argument.
     */
    public static final NetworkManager getInstance(Context context) {
        if (instance == null) {
            synchronized (NetworkManager.class) {
                if (instance == null) {
                    instance = new NetworkManager(context);
                }
            }
        }
        return instance;
    }



    /**
     * Starts a request task for the given bundle, keyed by its URL.
     * Without a network connection a "100" status reply is sent to the service instead.
     *
     * @param data request parameters
     * @return true if a new task was started
     */
    public boolean sendRequest(Bundle data) {

        if(data == null) {
            Toast.makeText(context, R.string.illegal_data, Toast.LENGTH_SHORT).show();
            return false;
        }

        // The offline reply copies the request code and the optional auto-load and flag values, so
        // the receiver can match it to its request just like a real reply.
        if (!NetUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
            final Bundle received = new Bundle();
            int req = data.getInt("key_request_code");
            boolean isAutoLoad = data.containsKey("key_auto_load");
            boolean isSpecialFlag = data.containsKey("key_flag");
            received.putInt("key_request_code", req);
            if(isAutoLoad) received.putBoolean("key_auto_load", data.getBoolean("key_auto_load"));
            if(isSpecialFlag) received.putBoolean("key_flag", data.getBoolean("key_flag"));
            // Status "100" with a null body marks the no-network case, as distinct from "700",
            // which means the request failed or timed out.
            received.putStringArray("key_received_data", new String[] {"100", null});
            Message m = Message.obtain(null, 118);
            m.setData(received);
            sendMessage(m);

            return false;
        }
        // Needed before reading values so that UploadFile entries in the bundle can be
        // unparcelled.
        data.setClassLoader(UploadFile.class.getClassLoader());
        final String key = data.getString("key_url");
        // Tasks register themselves only once their thread runs, so two quick calls for one URL
        // can both pass this check; addTask then keeps the first.
        if (tasks.containsKey(key)) {
            Log.e("rk", "Network Tasks containsKey: " + key);
           return false;
        } else {
            // The task adds itself to the map in its own run(), not here.
            new NetworkTask(this,  data).start();
            return true;
        }
    }

    /**
     * Always returns true, even when no task is registered for the URL.
     */
    public boolean cancelRequest(String mUrl) {
        // Between this check and the remove, the task may remove itself when it finishes; remove
        // would then return null.
        if(tasks.containsKey(mUrl)) {
            NetworkTask task = tasks.remove(mUrl);
            task.cancel();
        }
        return true;
    }

    public final boolean cleanup() {
        if( tasks != null ) {
            for (Map.Entry<String, NetworkTask> entry : tasks.entrySet())
                entry.getValue().cancel();
            tasks.clear();

        }
        unbindService();
        // Clearing the singleton means the next getInstance builds a new manager and binds again.
        instance = null;

        return true;
    }

    public final boolean hasTasks() {
        return tasks.size() > 0;
    }

    /**
     * A URL already present keeps its first task; later ones are not recorded.
     */
    public final void addTask(String mUrl, NetworkTask mTask) {
        if(!tasks.containsKey(mUrl)) {
            tasks.put(mUrl, mTask);
        }
    }

    public final void removeTask(String mUrl) {
        if(tasks.containsKey(mUrl)) {
            tasks.remove(mUrl);
        }
    }

    /**
     * The message type is read from the bundle itself, with -1 if it is absent. Nothing is sent
     * while the service is not connected.
     */
    public final void sendToService(Bundle mentMore) {
        if (bound && serviceMessenger != null) {
            try {
                int messageType = mentMore.getInt("key_message_type", -1);
                Message message = Message.obtain(null, messageType);
                message.setData(mentMore);
                serviceMessenger.send(message);

            } catch (RemoteException e) {

            }
        }
    }
    /**
     * Dropped silently while the service is not connected, so the offline reply from sendRequest
     * can be lost before the first connection.
     */
    public final void sendMessage(Message msg) {
        if (bound && serviceMessenger != null) {
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException ex) {

            }
        }
    }

    private static final class ReplyHandler extends Handler {
        @Override
        public void handleMessage (Message msg){
            switch (msg.what) {
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
