package com.melvera.redkangaroo.family.network;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Gives the manager the service's Messenger and registers the manager's reply Messenger with the
 * service.
 */
class NetworkServiceConnection implements ServiceConnection {

    final NetworkManager manager;

    NetworkServiceConnection(NetworkManager manager){
        this.manager = manager;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        manager.serviceMessenger = new Messenger(service);

        Bundle data = new Bundle();
        data.putString("key_class_name", NetworkManager.CLASS_NAME);

        // Message 140 carries CLASS_NAME; unbindService sends 142 with the same key.
        Message m = Message.obtain(null, 140);
        m.setData(data);
        // The service needs replyTo to know where to send replies for this client.
        m.replyTo = manager.replyMessenger;
        try {
            manager.serviceMessenger.send(m);
        } catch (RemoteException exception) {

        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Afterwards sendToService and sendMessage drop messages until the service reconnects.
        manager.serviceMessenger = null;
    }
}
