/*
 * Links DownloadManager to the bound service. On connect it wraps the binder in a Messenger stored
 * on the manager and sends message 140 with the manager's class name, with replyTo set to the
 * manager's reply messenger. On disconnect it clears that messenger, so the manager's sendMessage
 * drops messages until the service connects again.
 */
package com.melvera.redkangaroo.family.download;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/** Defines the service connection for the service to attach to. */
class DownloadServiceConnection implements ServiceConnection {
  final DownloadManager manager;

  DownloadServiceConnection(DownloadManager manager) {
    this.manager = manager;
  }

  @Override
  public void onServiceConnected(ComponentName cn, IBinder service) {
    manager.serviceMessenger = new Messenger(service);
    Bundle data = new Bundle();
    data.putString("key_class_name", DownloadManager.className);
    Message msg = Message.obtain(null,
        140);
    msg.setData(data);
    msg.replyTo = manager.replyMessenger;
    try {
      manager.serviceMessenger.send(msg);
    } catch (RemoteException e) {
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName cn) {
    manager.serviceMessenger = null;
  }
}
