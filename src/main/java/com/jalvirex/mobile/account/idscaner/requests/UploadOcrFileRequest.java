package com.jalvirex.mobile.account.idscaner.requests;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.thinkive.framework.network.ResponseListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 以 multipart 表单把证件照（参数 filePath）和其余参数提交到参数 url；在调用线程执行，结果回到主线程
 */
public class UploadOcrFileRequest implements Runnable {

    private static final String BOUNDARY = "----OcrFileBoundary7MA4YWxk";

    private final HashMap<String, String> params;
    private final ResponseListener<JSONObject> listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UploadOcrFileRequest(HashMap<String, String> params, ResponseListener<JSONObject> listener) {
        this.params = params;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            final JSONObject response = new JSONObject(post());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(response);
                }
            });
        } catch (final Exception e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onErrorResponse(e);
                }
            });
        }
    }

    private String post() throws IOException {
        File file = new File(params.get("filePath"));
        String fileKey = params.get("fileUploadKey");
        if (TextUtils.isEmpty(fileKey)) {
            fileKey = "file";
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(params.get("url")).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
            }
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileKey
                    + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream responseIn = conn.getInputStream();
            try {
                copy(responseIn, body);
            } finally {
                responseIn.close();
            }
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, java.io.OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
