/*
 * Builds the JSON records the analytics SDK collects (events, app and SDK errors, player sessions
 * with their list of status changes, and page views), queues them in one cache file and uploads
 * that file in a single request. saveDataToFile creates the file with a common device header and
 * empty arrays named event, app_error, sdk_error, page and video, then appends each record to the
 * named array. sendToServer stamps send_time on the header and posts the whole file; it deletes
 * the file once it is accepted, or passes the data to sendErrorData. getPageInfo also reads and
 * rewrites the previous-page state kept in Config, so that consecutive page records link to each
 * other.
 */
package com.pelvania.analysis.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

final class Data {

    /**
     * 获取应用事件对象
     *
     * @param context 上下文
     * @throws Exception
     */
    public static JSONObject getEvent(Context context, CCTVEvent info) throws Exception {
        JSONObject json = new JSONObject();
        json.put("event_id", info.getEventId());
        json.put("content_id", info.getContentId());
        json.put("content_name", info.getName());
        json.put("parentid", info.getParentid());
        json.put("event_type", info.getEventType());
        json.put("event_url", info.getUrl());
        json.put("source", "");
        // The count is stored as a string, not a JSON number, as is total_duration in the player
        // record.
        json.put("event_num", info.getEventNum() + "");
        json.put("first_navigation", info.getFirstNavigation());
        json.put("second_navigation", info.getSecondNavigation());
        json.put("bottom_navigation", info.getBottomNavigation());
        // The timestamp is taken when the record is built, not when the event occurred.
        json.put("occur_time", CommonUtils.getCurTime());

        return json;
    }

    /**
     * 获取应用错误对象
     *
     * @throws Exception
     */
    public static JSONObject getAppError(Context context, String errorType, String stacktrace) throws Exception {
        JSONObject json = new JSONObject();
        json.put("occur_time", CommonUtils.getCurTime());
        json.put("cur_page", CommonUtils.getActivityName(context));
        json.put("stacktrace", stacktrace);
        json.put("error_type", errorType);
        json.put("network_type", CommonUtils.getNetworkType(context));
        return json;
    }

    /**
     * 获取SDK错误数据
     *
     * @throws Exception
     */
    public static JSONObject getSdkError(Context context, String stacktrace) throws Exception {
        JSONObject json = new JSONObject();
        json.put("occur_time", CommonUtils.getCurTime());
        json.put("cur_page", CommonUtils.getActivityName(context));
        json.put("network_type", CommonUtils.getNetworkType(context));
        json.put("stacktrace", stacktrace);
        return json;
    }

    /**
     * 获取播放器监听对象
     *
     * @throws Exception
     */
    public static JSONObject getPlayerInfo(CCTVPlayerTracker info) throws Exception {
        JSONObject playerObj = new JSONObject();
        playerObj.put("content_id", info.getContentId());
        playerObj.put("parentid", info.getParentid());
        playerObj.put("content_name", info.getName());
        playerObj.put("player_url", info.getUrl());
        playerObj.put("content_type", info.getType());
        playerObj.put("network_type", info.getNetworkType());
        playerObj.put("total_duration", info.getDuration() + "");
        // Unlike the other builders, the time comes from the tracker rather than from the current
        // clock.
        playerObj.put("occur_time", info.getOccurTime());
        playerObj.put("source", "");
        playerObj.put("first_navigation", info.getFirstNavigation());
        playerObj.put("second_navigation", info.getSecondNavigation());
        playerObj.put("bottom_navigation", info.getBottomNavigation());
        playerObj.put("player_rate", info.getRate());
        // This is the array that setPlayerStatus fills, so the player record carries every status
        // change recorded before it was built.
        playerObj.put("player_action", info.getOperateArray());

        return playerObj;
    }

    /**
     * 把播放器监听状态存入数组
     *
     * @param status       平台状态
     * @param ps           播放器状态对象
     * @param operateArray 播放器操作状态数组
     */
    public static void setPlayerStatus(CCTVC.PlayerStatus status, CCTVPlayerStatus ps, JSONArray operateArray, Context context) {
        // Missing inputs silently skip the entry. A null status throws inside the try below and is
        // only logged.
        if (ps == null || operateArray == null) {
            return;
        }
        try {
            JSONObject operate = new JSONObject();
            operate.put("player_status", status.toString());
            operate.put("player_rate", ps.getRate());
            operate.put("player_url", ps.getUrl());
            operate.put("current_position", ps.getCurrentPosition());
            operate.put("network_type", CommonUtils.getNetworkType(context));
            operate.put("occur_time", CommonUtils.getCurTime());
            // Entries are appended in call order, so the array keeps the sequence of player
            // transitions.
            operateArray.put(operate);
        } catch (Exception e) {
            LogUtils.e(e);
        }
    }

    /**
     * 获取页面数据对象
     */
    public static JSONObject getPageInfo(Context context) throws Exception {
        JSONObject json = new JSONObject();

        json.put("session_id", Config.SESSION_ID);
        json.put("session_start_time", Config.SESSION_START_TIME);
        json.put("network_type", CommonUtils.getNetworkType(context));
        json.put("longitude", Config.LONGITUDE);
        json.put("latitude", Config.LATITUDE);
        json.put("page_start_time", CommonUtils.getPageStartFormatTime(context));

        // The page duration in milliseconds is the stored end time minus the stored start time.
        long duration = CommonUtils.getPageEndTime(context) - CommonUtils.getPageStartTime(context);
        // A reversed pair is taken as its magnitude: for example, start 10000 and end 4000 give
        // -6000, reported as 6000.
        if (duration < 0) {
            duration = Math.abs(duration);
        }

        // Anything above five hours (18000000 ms) is reported as 0. For example, six hours
        // (21600000) becomes 0.
        if (duration > 5 * 60 * 60 * 1000) {
            duration = 0;
        }

        json.put("duration", duration);

        // The same context as the last page means the screen was only paused and resumed.
        // Restoring the state saved at the end of the previous call keeps prev_page from pointing
        // at the page itself. For example, after A then B, a second call for B restores prev to A.
        if (context.equals(Config.PREV_CONTEXT)) {
            LogUtils.i("可能是在同一个界面，onResume、onPause");
            Config.PREV_LINK = Config.tempPrevLink;
            Config.PREV_CONTEXT = Config.tempPrevContext;
        }

        json.put("cur_page", CommonUtils.getActivityName(context));
        json.put("prev_page", CommonUtils.getActivityName(Config.PREV_CONTEXT));

        // org.json drops a key whose value is null, so the link is set to an empty string to keep
        // prev_link in the output.
        if (Config.PREV_LINK == null) {
            Config.PREV_LINK = "";
        }

        // 置空
        String contentId = "";
        String contentName = "";
        String contentType = "";
        String curLink = "";
        int recommendType = 0;
        String parentid = "";
        String source = "";
        String jgId = "";
        String firstNavigation = "";
        String secondNavigation = "";
        String bottomNavigation = "";

        // Content is registered per screen under the context's toString(). Without an entry, every
        // content field stays empty and recommendtype stays 0.
        CCTVContent contentInfo = Config.contentMap.get(context.toString());

        if (contentInfo != null) {
            contentId = contentInfo.getId();
            contentName = contentInfo.getName();
            contentType = contentInfo.getType();
            curLink = contentInfo.getLink();
            recommendType = contentInfo.getRecommendType();
            parentid = contentInfo.getParentid();
            jgId = contentInfo.getJgId();
            firstNavigation = contentInfo.getFirstNavigation();
            secondNavigation = contentInfo.getSecondNavigation();
            bottomNavigation = contentInfo.getBottomNavigation();
        }

        // Without an explicit id, one is derived from the link. With no content entry, the link is
        // empty as well.
        if (TextUtils.isEmpty(contentId)) {
            contentId = CommonUtils.linkToId(curLink);
        }

        json.put("content_id", contentId);
        json.put("content_name", contentName);
        json.put("content_type", contentType);
        json.put("parentid", parentid);
        json.put("source", "");
        json.put("first_navigation", firstNavigation);
        json.put("second_navigation", secondNavigation);
        json.put("bottom_navigation", bottomNavigation);
        json.put("jgid", jgId);
        json.put("cur_link", curLink);
        json.put("prev_link", Config.PREV_LINK);
        json.put("recommendtype", recommendType);

        LogUtils.i("CUR_LINK：" + curLink);
        LogUtils.i("PREV_LINK：" + Config.PREV_LINK);

        String userId = "";
        if (Config.userInfo != null) {
            userId = Config.userInfo.getId();
        }

        json.put("user_id", userId);

        // The state is saved before it is overwritten, so a later call for the same context can
        // roll it back.
        Config.tempPrevLink = Config.PREV_LINK;
        Config.tempPrevContext = Config.PREV_CONTEXT;

        // The previous-page pointers move only when the page changes.
        if (!context.equals(Config.PREV_CONTEXT)) {
            Config.PREV_LINK = curLink;
            Config.PREV_CONTEXT = context;
        }

        return json;
    }

    /**
     * 缓存内容到文件
     *
     * @param context 上下文
     * @param key     JSON数组名称
     * @param newData 数据
     */
    public static synchronized void saveDataToFile(Context context, String key, JSONObject newData) throws Exception {
        // The method is synchronized, so each read-modify-write of the shared file finishes before
        // the next append begins.
        String cachedFile = CommonUtils.getCachedFile(context);

        File file = new File(cachedFile);

        // A missing or empty file is first filled with the skeleton. The common header is
        // therefore captured once, when the file is created, and is not refreshed on later
        // appends.
        if (!file.exists() || file.length() < 1) {
            file.createNewFile();

            // 第一次接收到的数据
            JSONObject dataObject = new JSONObject();
            dataObject.put("common", getCommonData(context));
            dataObject.put("event", new JSONArray());
            dataObject.put("app_error", new JSONArray());
            dataObject.put("sdk_error", new JSONArray());
            dataObject.put("page", new JSONArray());
            dataObject.put("video", new JSONArray());
            CommonUtils.writeFile(cachedFile, dataObject.toString());
        }

        // The whole file is read, parsed and rewritten on each append, so the cost grows with the
        // number of queued records.
        String oldData = CommonUtils.readFile(cachedFile);
        JSONObject dataObject = new JSONObject(oldData);

        // The key must name one of the five arrays. Any other key makes getJSONArray throw to the
        // caller before anything is written.
        JSONArray dataArray = dataObject.getJSONArray(key);
        dataArray.put(newData);

        CommonUtils.writeFile(cachedFile, dataObject.toString());
    }

    /**
     * 发送数据到服务器
     *
     * @param context
     */
    public static void sendToServer(Context context) throws Exception {
        // Both are declared outside the try so that the outer catch can forward whatever was read.
        File file = null;
        String data = "";

        try {
            String cachedFile = CommonUtils.getCachedFile(context);
            file = new File(cachedFile);

            // With no cache file there is nothing to send.
            if (!file.exists()) {
                return;
            }

            data = CommonUtils.readFile(cachedFile);

            LogUtils.i("请求接口：" + Config.SERVER_URL);

            JSONObject rootObj = new JSONObject(data);
            JSONObject common = rootObj.getJSONObject("common");
            // send_time is added only to the outgoing copy. The file on disk keeps its stored
            // header.
            common.put("send_time", CommonUtils.getCurTime());
            data = rootObj.toString();

            String info = URLEncoder.encode(data, "utf-8");

            LogUtils.i("发送数据：" + info);

            // Network failures and a non-JSON reply are only logged here, and the file stays for
            // the next attempt.
            try {
                String reply = NetworkUtility.post(Config.SERVER_URL, "info=" + info);
                LogUtils.i("返回数据：" + reply);

                // A blank reply keeps the file and forwards nothing. Only succeed "1" counts as
                // accepted. Any other value sends the data to the error endpoint, which encodes it
                // once.
                if (!CommonUtils.isBlank(reply)) {
                    JSONObject json = new JSONObject(reply);
                    String succeed = json.optString("succeed");
                    if ("1".equals(succeed)) {
                        file.delete();
                        LogUtils.i("数据上报成功！删除文件：" + file.getAbsolutePath());
                    } else {
                        LogUtils.i("数据上报失败，等待下次上报：" + succeed);
                        sendErrorData(file, data);
                    }
                }
            } catch (Exception e) {
                LogUtils.e(e);
            }
        } catch (Exception e) {
            // Failures before posting, such as an unreadable or corrupt cache, forward the raw
            // text through sendErrorData. Any further exception is swallowed.
            try {
                LogUtils.e(e);
                sendErrorData(file, data);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * 发送错误数据到服务器
     *
     * @param file
     * @param errorData
     */
    private static void sendErrorData(File file, String errorData) {
        // With no error endpoint configured, the cache file is left in place.
        if (TextUtils.isEmpty(Config.SERVER_ERROR_URL)) {
            return;
        }
        try {
            String data = URLEncoder.encode(errorData, "utf-8");
            LogUtils.i("发送错误数据：" + data);

            String errorMessage = NetworkUtility.post(Config.SERVER_ERROR_URL, "info=" + data);

            LogUtils.i("[error]返回：" + errorMessage);

            // The file is deleted once the post returns, whatever the reply says. Only an
            // exception keeps it.
            file.delete();
        } catch (Exception e) {
            LogUtils.e(e);
        }
    }

    /**
     * 获取通用数据对象
     *
     * @param context 上下文
     * @throws Exception
     */
    public static JSONObject getCommonData(Context context) throws Exception {
        // These device and app identity fields form the common header shared by every cached
        // record. The version code is stored as a string.
        JSONObject commonObject = new JSONObject();
        commonObject.put("app_key", AppInfo.getAppKey(context));
        commonObject.put("device_id", AppInfo.getDeviceId(context));
        commonObject.put("manufacturer", AppInfo.getManufacturer());
        commonObject.put("product_model", AppInfo.getProductModel());
        commonObject.put("resolution", AppInfo.getResolution(context));
        commonObject.put("app_version_name", AppInfo.getAppVersionName(context));
        commonObject.put("app_version_code", AppInfo.getAppVersionCode(context) + "");
        commonObject.put("os_version", AppInfo.getOsVersion());
        commonObject.put("channel", AppInfo.getChannel(context));
        commonObject.put("umeng_id", Config.UMENG_ID);
        commonObject.put("getui_id", Config.GETUI_ID);
        return commonObject;
    }
}
