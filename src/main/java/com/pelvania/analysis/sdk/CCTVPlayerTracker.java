/*
 * Tracks one media playback for analytics: the app sets the content fields, reports each player
 * state through setStatus, and endPlayer saves the accumulated operations to file as a player
 * record. A static list holds every tracker that has reported a status, most recent last, so
 * endPlayerAll can save and drop them all when CCTVAgent ends the session. Before handing a status
 * to Data.setPlayerStatus along with operateArray, setStatus fills a missing rate or URL from the
 * last known value.
 */
package com.pelvania.analysis.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CCTVPlayerTracker {

    /**
     * Shared by all trackers; setStatus adds entries, and endPlayerAll removes them all at once.
     */
    private static ArrayList<CCTVPlayerTracker> mTrackers = new ArrayList<>(5);

    public String userId; // 终端用户的ID 该字段当业务方不需要时也可填null或不填（CCTVUser cctvUser, context）
    public String contentId; // 视频、音频、vr直播/视频, 图集id （CCTVContent content, context）
    public String id; // 直播/视频, 图集同contentId一样
    public String parentid; // 视频的contentId包括这个字段
    public String name; // 直播/视频 的名称，不能为空，图集是图集或者文章标题
    public String type; // 直播/视频/图集/音频（live, v.getOnAirId, vod, audioLive, audioVod, vrLive, vrVod, photoAlbum, photoArticle）（CCTVPlayerInfo playerinfo）
    public String url; // 一个直播/视频的链接（CCTVPlayerStatus status）
    public long duration; // 加载的总时间（以秒为单位）（playerinfo）
    String networkType; // network type（CCTVPlayerStatus status, context）
    String occurTime; // occur time（yyyy-MM-dd HH:mm:ss）（playerinfo）
    public String rate; // current speed  （CCTVPlayerStatus status）
    /**
     * endPlayer replaces this with a fresh array after a save, so the same tracker can then
     * collect a new record.
     */
    JSONArray operateArray = new JSONArray(); // pause(0), fast_forward(1), rewind(2), any(3), 与操作系统对应
    /**
     * The last rate and URL seen, used to fill gaps in later statuses.
     */
    private String prevRate;
    private String prevUrl;
    private Context mContext;
    // 一级导航名称
    public String firstNavigation;
    // 二级导航名称
    public String secondNavigation;
    // 底部导航名称
    public String bottomNavigation;

    public CCTVPlayerTracker(Context context) {
        this.mContext = context;
        // Network type and time are captured at construction, so the record shows when the tracker
        // was made, not when it ends.
        this.networkType = CommonUtils.getNetworkType(context);
        this.occurTime = CommonUtils.getCurTime();
    }

    /**
     * 结束所有播放信息
     */
    public static void endPlayerAll() {
        // Each tracker saves its own record first; clear and trimToSize then drop every reference,
        // including the trackers' contexts.
        for (CCTVPlayerTracker item : mTrackers) {
            item.endPlayer();
        }
        mTrackers.clear();
        mTrackers.trimToSize();
    }

    public void setStatus(CCTVC.PlayerStatus playerStatus, CCTVPlayerStatus status) {
        if (status == null) {
            return;
        }

        // Removing and re-adding moves this tracker to the end and keeps it listed once, because
        // ArrayList.remove uses equals, which here is identity.
        mTrackers.remove(this);
        mTrackers.add(this);

        // An empty status rate takes prevRate or, if there is none yet, this.rate, which is also
        // stored as prevRate; a non-empty rate becomes the new prevRate. For example, a rate of
        // "1.5" followed by a status with no rate sends "1.5" again.
        if (TextUtils.isEmpty(status.getRate())) {
            if (!TextUtils.isEmpty(prevRate))
                status.rate = prevRate;
            else {
                status.rate = this.rate;
                prevRate = this.rate;
            }
        } else
            prevRate = status.getRate();


        // The URL follows the same fill rule as the rate.
        if (TextUtils.isEmpty(status.getUrl())) {
            if (!TextUtils.isEmpty(prevUrl))
                status.url = prevUrl;
            else {
                status.url = this.url;
                prevUrl = this.url;
            }
        } else
            prevUrl = status.getUrl();

        // The caller's status object has been changed in place by the filling above before it is
        // passed on.
        Data.setPlayerStatus(playerStatus, status, operateArray, mContext);
    }

    public void endPlayer() {

        // 保存播放信息
        try {
            // A tracker with no recorded operations saves nothing, and this return also skips the
            // array reset at the end.
            if (operateArray.length() < 1) {
                return;
            }
            JSONObject jsonObject = Data.getPlayerInfo(this);

            // A null record from Data.getPlayerInfo is skipped, and operateArray is left as it is.
            if (jsonObject == null)
                return;

            Data.saveDataToFile(mContext, Config.JSON_PLAYER_NODE, jsonObject);
        } catch (Exception e) {
            LogUtils.e("存储音视频播放信息异常：", e);
            try {
                Data.saveDataToFile(mContext, Config.JSON_SDK_ERROR_NODE, Data.getSdkError(mContext, CommonUtils.getExceptionStack(e)));
            } catch (Exception e1) {
                LogUtils.e(e1);
            }
        }
        // Because of this reset, a second endPlayer after a save (for example from endPlayerAll
        // after a manual call) finds an empty array and saves nothing.
        operateArray = new JSONArray();
    }

    public String getUserId() {
        if (userId == null)
            return "";
        else
            return userId;
    }

    public String getContentId() {
        if (contentId == null)
            return "";
        else
            return contentId;
    }

    public String getId() {
        if (id == null)
            return "";
        else
            return id;
    }

    public String getParentid() {
        if (parentid == null)
            return "";
        else
            return parentid;
    }

    public String getName() {
        if (name == null)
            return "";
        else
            return name;
    }

    public String getUrl() {
        if (url == null)
            return "";
        else
            return url;
    }

    public String getType() {
        if (type == null)
            return "";
        else
            return type;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * The constructor always sets this, so the lookup runs only if the field is later set to null;
     * an empty string is returned as is.
     */
    public String getNetworkType() {
        if (networkType == null)
            return CommonUtils.getNetworkType(mContext);
        else
            return networkType;
    }

    public String getOccurTime() {
        if (occurTime == null)
            return CommonUtils.getCurTime();
        else
            return occurTime;
    }

    public String getRate() {
        if (rate == null)
            return "";
        else
            return rate;
    }

    /**
     * Returns the live array, not a copy, so changes made by the caller affect what endPlayer
     * saves.
     */
    public JSONArray getOperateArray() {
        if (operateArray == null)
            return new JSONArray();
        else
            return operateArray;
    }

    public Context getContext() {
        return mContext;
    }

    public String getFirstNavigation() {
        return firstNavigation == null ? "" : firstNavigation;
    }

    public String getSecondNavigation() {
        return secondNavigation == null ? "" : secondNavigation;
    }

    public String getBottomNavigation() {
        return bottomNavigation == null ? "" : bottomNavigation;
    }
}
