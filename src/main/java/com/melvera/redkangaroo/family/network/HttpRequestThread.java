package com.melvera.redkangaroo.family.network;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.RuntimeSettings;
import com.melvera.redkangaroo.family.model.UploadFile;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.DeviceInfo;
import com.melvera.redkangaroo.family.util.UserAgentUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Runs one blocking HTTP request and puts the status code and body into result under
 * "key_received_data"; completed is set last.
 */
public class HttpRequestThread extends Thread {


    private static final int BUFFER_SIZE = 8192;
    private final Bundle args;
    /**
     * -1 means no exception; 1 means a malformed URL; 0 means any other IOException.
     */
    private int errorType = -1;
    public final Bundle result;
    /**
     * Polled from NetworkTask's thread without volatile, so updates here may be seen late.
     */
    boolean completed;

    public HttpRequestThread(Bundle data) {
        completed = false;
        args = data;
        args.setClassLoader(UploadFile.class.getClassLoader());
        result = new Bundle();
    }

    @Override
    public void run() {
        super.run();

        int req = args.getInt("key_request_code");
        String requestUrl = args.getString("key_url");
        String method = args.getString("key_request_method");
        ArrayList<String> params = args.getStringArrayList("key_params");
        int postMode = args.getInt("key_mode", 0);
        String inputJsonString = args.getString("key_data");
        ArrayList<UploadFile> uploadFiles = args.getParcelableArrayList("key_files");
        boolean noCache = args.getBoolean("key_no_cache");

        boolean isAutoLoad = args.containsKey("key_auto_load");
        boolean isSpecialFlag = args.containsKey("key_flag");
        // Message type 118 lets NetworkManager.sendToService forward this bundle as-is.
        result.putInt("key_message_type", 118);
        result.putInt("key_request_code", req);
        if(isAutoLoad)  result.putBoolean("key_auto_load", args.getBoolean("key_auto_load"));
        if(isSpecialFlag)  result.putBoolean("key_flag", args.getBoolean("key_flag"));

        StringBuilder builder = new StringBuilder();
		builder.append(requestUrl.indexOf('?') < 0 ? "?device_imei=" : "&device_imei=").append(DeviceInfo.getInstance(RedKangaroo.getInstance()).getDeviceId(RedKangaroo.getInstance()));
		builder.append("&app_version=").append(RedKangaroo.getInstance().getVersionCode());
		builder.append("&platform_type=").append(1);
        builder.append("&app_type=").append(0);
        builder.append("&equipment_model=").append(AppUtils.encode(Build.MODEL));
        builder.append("&channel=").append(RedKangaroo.getInstance().readChannelFromManifest());

        // Each entry must already be a "name=value" pair; it is appended verbatim after '&'.
        if(params != null && params.size() > 0){
            for(String p : params) {
                builder.append("&").append(p);
            }
        }
        requestUrl = requestUrl +  builder.toString();
        Log.e("rk", "get data from:  requestCode: " + req + " url: " + requestUrl + " with method: "+method+" with params: " + params  + " with data: " + inputJsonString + "-------------------------------7db372eb000e2--\r\n" + " with nocache: " + noCache + " via thread: " + this.getName());
        // Stays "700" with a null body if an exception occurs before a response is read.
        String[] r = new String[]{"700", null};
        HttpURLConnection connection = null;
        BufferedReader br = null;

        byte[] jsonData = inputJsonString == null ? null : inputJsonString.getBytes();
        try {
            URL url = new URL(requestUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(1000 * 60);
            connection.setReadTimeout(1000 * 60);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("User-Agent", UserAgentUtils.getUserAgent());
            // Without no-cache, stale cached responses up to syncIntervalMs old are accepted.
            if (noCache) connection.addRequestProperty("Cache-Control", "no-cache");
            else connection.addRequestProperty("Cache-Control", "max-stale=" + RuntimeSettings.syncIntervalMs / 1000);

            if(method.equals("POST")) {
                switch (postMode){
                    case 0:
                        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=-----------------------------7db372eb000e2");
                        connection.setDoOutput(true);
                        connection.setDoInput(true);

                        // Chunked streaming with no read timeout is used only for file uploads, so
                        // large bodies are not buffered in memory and slow uploads are not cut
                        // off.
                        if(uploadFiles != null && uploadFiles.size() > 0) {
                            connection.setChunkedStreamingMode(10240);
                            connection.setRequestProperty("connection", "close");
                            connection.setReadTimeout(0);
                        }
                        break;
                    case 1:
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        // Mode 1 needs non-null "key_data"; otherwise jsonData.length throws.
                        connection.setFixedLengthStreamingMode(jsonData.length);
                        break;
                    default:
                        break;
                }

            } else {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }

            connection.connect();
            if(method.equals("POST")) {
                BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
                switch (postMode){
                    case 0:

                        // Every part, and the closing marker, begins with this same boundary-style
                        // line.
                        out.write("-------------------------------7db372eb000e2\r\n".getBytes());
                        if(jsonData != null) out.write(jsonData);
                        if(uploadFiles != null && uploadFiles.size() > 0){
                            File file;
                            byte[] buffer = new byte[BUFFER_SIZE];

                            for (UploadFile uploadFile : uploadFiles) {
                                file = new File(uploadFile.path);
                                // Paths that are missing or not regular files are skipped and only
                                // logged; the rest of the upload continues.
                                if (file.exists() && file.isFile()) {
                                    FileInputStream fStream = new FileInputStream(file);
                                    BufferedInputStream bufferedInputStream = new BufferedInputStream(fStream);

                                    String partHeader = buildPartHeader(uploadFile);
                                    Log.e("rk", "start uploading: " +  uploadFile.path+ " : " + partHeader);
                                    out.write(partHeader.getBytes());

                                    int len = -1;
                                    while ((len = bufferedInputStream.read(buffer, 0, buffer.length)) != -1) {
                                        out.write(buffer, 0, len);
                                    }
                                    bufferedInputStream.close();
                                    Log.e("rk", " uploaded!");
                                    out.write("\r\n".getBytes());
                                } else {
                                    Log.e("rk", "thread can not find: " + uploadFile.path);
                                }
                                out.flush();

                            }
                        }
                        out.write( "-------------------------------7db372eb000e2--\r\n".getBytes());
                        break;
                    case 1:
                        out.write(jsonData);
                        break;
                    default:
                        break;
                }
                out.flush();
                out.close();
            }
            // getInputStream throws on HTTP error statuses, so those end in the IOException branch
            // with status still "700".
            InputStream in = connection.getInputStream();
            int responseCode = connection.getResponseCode();
            r[0] = String.valueOf(responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(in));
                final StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                r[1] = sb.toString();
                br.close();
            } else {
                r[1] = null;
            }

        } catch (MalformedURLException e) {
            errorType = 1;
            Log.e("rk", "1can not data from: " + requestUrl + " reason: " + e.getMessage(), e);
        } catch (IOException e) {
            errorType = 0;
            Log.e("rk", "2can not data from: " +  requestUrl + " reason: " + e.getMessage() , e);
        } finally {
            if (connection != null) connection.disconnect();
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        Log.e("rk", "status code: " + r[0] + " result: " + r[1]);

        // Written on every path so NetworkTask always finds the key once completed is true.
        result.putStringArray("key_received_data", r);
        // Must stay the final step: NetworkTask treats this flag as meaning result is fully filled
        // in.
        completed = true;
    }



    /**
     * Builds the multipart header that precedes an uploaded file's content.
     *
     * @param file the file to upload
     * @return the part header
     */
    private final String buildPartHeader(UploadFile file) {
        String boundary = "-------------------------------7db372eb000e2";
        StringBuilder sb = new StringBuilder();
        sb.append(boundary);
        sb.append("\r\n");
        // Only the file name is encoded; name and contentType are inserted unescaped.
        sb.append("Content-Disposition: form-data; name=\""+file.name+"\"; filename=\"" + AppUtils.encodeFileName(AppUtils.getFileName(file.path)) + "\"\r\n");
        sb.append("Content-Type: "+file.contentType+"\r\n");
        sb.append("\r\n");

        return sb.toString();
    }

    public final int getErrorType() {
        return errorType;
    }
}
