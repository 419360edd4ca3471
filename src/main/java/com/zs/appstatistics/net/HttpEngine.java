/*
 * Runs HTTP requests on a new thread for each call and hands the response text to the HttpCallback
 * on the main thread through a Handler. get uses the Apache client and posts a result in every
 * case, sending "1004000" for a non-200 status or a thrown exception. getHtmlBytes uses
 * HttpURLConnection, can POST an encoded body, and posts only after the whole response is read.
 * Message code 100 links the worker threads to the handler.
 */
package com.zs.appstatistics.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

public class HttpEngine {
	private static final String USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1) Gecko/20090624 Firefox/3.5";

	private static final String CONTENT_TYPE = "application/json;charset=utf-8";

	private static final String ACCEPT = "*/*";

	private static final int BUFFER_LENGTH = 1024;
	/**
	 * Connect and read timeout in milliseconds (50 seconds), used by both request methods.
	 */
	int timeout = 50 * 1000;

	HttpCallback callback;
	Handler mHandler;

	public HttpEngine(HttpCallback callback) {
		this.callback = callback;
		// Bound to the main looper, so httpFinished runs on the UI thread whichever thread sent
		// the message.
		mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Only code 100 is forwarded. Returning false lets the Handler's own handleMessage
				// run as well.
				if (msg.what == 100) {
					String rs = (String) msg.obj;
					HttpEngine.this.callback.httpFinished(rs);
				}
				return false;
			}
		});
	}

	public void get(final String uri) {

		new Thread() {
			@Override
			public void run() {

				String result = null;
				DefaultHttpClient client = new DefaultHttpClient();
				// 创建请求参数，替换客户端默认参数
				HttpParams httpParams0 = new BasicHttpParams();
				// These params replace the client's defaults, so only this content type and these
				// timeouts apply.
				httpParams0.setParameter("Content-Type",
						"application/json;charset=utf-8");

				httpParams0.setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
				httpParams0.setParameter(CoreConnectionPNames.SO_TIMEOUT,
						timeout);
				client.setParams(httpParams0);

				HttpGet get = new HttpGet(uri);

				try {
					HttpResponse response = client.execute(get);

					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						result = EntityUtils.toString(response.getEntity(),
								"UTF-8");

						Message msg = mHandler.obtainMessage();
						msg.obj = result;
						msg.what = 100;
						mHandler.sendMessage(msg);

					} else {

						Message msg = mHandler.obtainMessage();
						// The same string is posted for a non-200 status and for both exception
						// cases.
						msg.obj = "1004000";
						msg.what = 100;
						mHandler.sendMessage(msg);

					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();

					Message msg = mHandler.obtainMessage();
					msg.obj = "1004000";
					msg.what = 100;
					mHandler.sendMessage(msg);

				} catch (IOException e) {
					e.printStackTrace();

					Message msg = mHandler.obtainMessage();
					msg.obj = "1004000";
					msg.what = 100;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	public void getHtmlBytes(final String strUrl, final String strPost,
			final boolean isPost, final String encoding) {
		new Thread() {
			@Override
			public void run() {
				InputStream is = null;

				HttpURLConnection conn = null;
				try {
					URL url = new URL(strUrl);
					conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(timeout);
					conn.setConnectTimeout(timeout);
					conn.setUseCaches(false);
					conn.setInstanceFollowRedirects(true);
					conn.setRequestProperty("Content-Type", CONTENT_TYPE);
					conn.setRequestProperty("Accept", ACCEPT);
					conn.setRequestProperty("User-Agent", USER_AGENT);
					// When isPost is false, strPost is not used and the request stays a GET.
					if (isPost) {
						conn.setDoOutput(true);
						conn.setRequestMethod("POST");
						OutputStream os = null;

						try {
							os = conn.getOutputStream();
							// The whole body is URL-encoded with the given charset. The result is
							// plain ASCII, so getBytes() writes it unchanged.
							os.write(URLEncoder.encode(strPost, encoding)
									.getBytes());
							os.flush();
						} finally {
							if (os != null) {
								os.close();
							}
						}
					}
					is = conn.getInputStream();
					byte[] buffer = new byte[BUFFER_LENGTH];
					int len;
					// Growable buffer starting at 2048 bytes. Each read appends only the len bytes
					// it actually filled.
					ByteArrayBuffer baf = new ByteArrayBuffer(
							BUFFER_LENGTH * 2);
					while ((len = is.read(buffer)) != -1) {
						baf.append(buffer, 0, len);
					}
					// Bytes are decoded once at the end, so a multi-byte character split across
					// two reads stays intact.
					String infos = new String(baf.toByteArray(), encoding);

					Message msg = new Message();
					msg.obj = infos;
					msg.what = 100;
					mHandler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The stream is closed and the connection released on every path, success or
					// failure.
					try {
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
					}
					if (conn != null) {
						conn.disconnect();
					}

				}
			}
		}.start();

	}

}
