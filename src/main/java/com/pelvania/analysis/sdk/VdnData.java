/*
 * Sends one video playback record straight to the VDN endpoint, bypassing the cache file that Data
 * maintains. The record is built only when Config.VDN_UPLOAD_DATA is set. The payload holds Data's
 * common header with a fresh send_time, plus a one-element video array. It is URL-encoded as a
 * json form field and posted on a new thread, and the reply is only logged, with no retry.
 */
package com.pelvania.analysis.sdk;

import android.content.Context;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VdnData {

    public static void post(final Context context, VdnEntity entity) {
        // 未开启多元数据（CCTVAgent.setVdnUploadData）时不发送
        if (!Config.VDN_UPLOAD_DATA) {
            return;
        }
        try {
            JSONObject commonObj = Data.getCommonData(context);
            commonObj.put("send_time", CommonUtils.getCurTime());

            JSONObject rootObj = new JSONObject();
            rootObj.put("common", commonObj);
            rootObj.put("video", getVideoData(context, entity));

            final String data = "json=" + URLEncoder.encode(rootObj.toString(), "utf-8");

            LogUtils.i("VDN - 接口地址：" + Config.VDN_URL);
            LogUtils.i("VDN - 发送数据：" + data);

            // Each call starts its own thread. The caller neither waits for the post nor learns
            // its result.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String result = NetworkUtility.post(Config.VDN_URL, data);
                    LogUtils.i("VDN - 接口返回：" + result);
                }
            }).start();

        } catch (Exception e) {
            LogUtils.e("VDN - 接口请求异常：" + e);
        }
    }

    /**
     * The single record is wrapped in an array, matching the shape of the video array in the
     * cached file.
     */
    private static JSONArray getVideoData(Context context, VdnEntity entity) throws Exception {
        JSONObject videoObj = new JSONObject();
        videoObj.put("content_id", entity.getContentId());
        videoObj.put("content_name", entity.getContentName());
        videoObj.put("player_id", entity.getPlayerId());
        videoObj.put("player_url", entity.getPlayerUrl());
        videoObj.put("player_rate", entity.getPlayerRate());
        videoObj.put("player_status", entity.getPlayerStatus());
        videoObj.put("duration", entity.getDuration());
        videoObj.put("network_type", CommonUtils.getNetworkType(context));
        videoObj.put("occur_time", CommonUtils.getCurTime());

        JSONArray array = new JSONArray();
        array.put(videoObj);
        return array;
    }
}
