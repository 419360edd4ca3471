package com.melvera.redkangaroo.family.network;

import android.os.Bundle;
import android.util.Log;

import com.melvera.redkangaroo.family.util.AppUtils;

/**
 * Watches one HttpRequestThread and sends its result to the service when it finishes, is
 * cancelled, or runs past the time limit.
 */
public class NetworkTask extends Thread {

	private final NetworkManager manager;
	private volatile boolean cancelled = false;
    private final Bundle args;
    private HttpRequestThread thread;
	private final long startTime;

	public NetworkTask(NetworkManager manager,final Bundle args){
		this.manager = manager;
		this.args = args;
		// Timing starts at construction, not at run, so any wait before start counts toward the 10
		// s limit.
		this.startTime = AppUtils.currentTime();
	}

	@Override
	public void run() {
		super.run();
		String key = args.getString("key_url");
		boolean longTask = args.getBoolean("key_long_task", false);

		if(key != null) {
			thread = new HttpRequestThread(args);
            if(thread != null) {
                manager.addTask(key, this);
                Log.e("rk", "NetworkTaskMonitor - > addTask " + key);
                thread.start();
                // Polls every 500 ms, so finishing or cancelling is noticed up to about half a
                // second late.
                while (!cancelled) {
                    if (thread.completed) {
                        Log.e("rk", "NetworkTaskMonitor - > mTask.mComplete !!! break");
                        break;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }

                    // overtime..
                    long currentTime = AppUtils.currentTime();
                    // Non-long tasks give up after 10000 ms; the request thread keeps running in
                    // the background and its result is ignored.
                    if (!longTask && (currentTime - startTime) > 1000 * 10 && !thread.completed) {
                        Log.e("rk", "NetworkTaskMonitor - > over time !!!!!!!!!!!!!!!");
                        break;
                    }
                }
                manager.removeTask(key);
                Log.e("rk", "NetworkTaskMonitor - > removeTask " + key);
                Log.e("rk", "NetworkTaskMonitor - > mTask.mComplete " + thread.completed);
                // A request that finished with an exception is reported as status "200" with code
                // 0 and the error type as the message, for example {"code":0,"message":"0"} for an
                // I/O error.
                if(thread.completed) {
                    if(thread.getErrorType() != -1) {
                        String[] r = new String[]{"200", "{\"code\":0,\"message\":\"" + thread.getErrorType() + "\"}"};
                        thread.result.putStringArray("key_received_data", r);
                    }
                } else {
                    // If the request did not finish (timeout or cancel), the status is "700"; the
                    // message is usually -1 because the thread has not failed yet.
                    String[] r = new String[]{"700", "{\"code\":0,\"message\":\"" + thread.getErrorType() + "\"}"};
                    thread.result.putStringArray("key_received_data", r);
                }

                // A cancelled task still sends a reply to the service.
                manager.sendToService(thread.result);
                thread = null;
                return;
            }
		}
 	}

	/**
	 * Only stops the monitoring loop; the HTTP request itself is not stopped.
	 */
	public final void cancel() {		
		cancelled = true;
		if(thread != null) {
		}	
	}
}
