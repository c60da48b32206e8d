/*
 * Sends one form-encoded POST per call over HttpURLConnection and returns the reply body as UTF-8
 * text.
 */
package com.pelvania.analysis.sdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class NetworkUtility {

    /**
     * The limit applies to connecting and to each read separately, so a slow reply can take longer
     * than 15 s in total.
     */
    private static final int TIMEOUT_MILLIS = 15 * 1000;

    /**
     * POST 表单数据，返回服务器的应答；任何失败（包括空的或错误的地址）都返回 null
     *
     * @param url    接口地址
     * @param params 已编码的表单内容，例如 info=...
     */
    public static String post(String url, String params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                // A null params throws here; the exception is caught below, so the call returns
                // null.
                out.write(params.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws on HTTP error statuses of 400 and above, so those also end in
            // the catch and return null, the same as a failed connection.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            LogUtils.e("请求失败：" + url, e);
            return null;
        } finally {
            // Runs on both success and failure, after the body has been read.
            if (conn != null)
                conn.disconnect();
        }
    }
}
