/*
 * Carries one analytics event that the app fills through public fields and passes to
 * CCTVAgent.onEvent. The getters return report-ready values: null strings become "", a missing
 * eventId becomes SUM, and eventNum keeps its default of 1 unless it is set.
 */
package com.pelvania.analysis.sdk;

import android.content.Context;

public class CCTVEvent {

    private Context mContext;
    // -----------------------------------------
    // 分享（share）
    // 收藏（collect）
    // 点赞（praise）
    // 播放（player）
    // 底纹（sum）
    // 推荐位下页（recommended_down_page_number）
    // -----------------------------------------
    public CCTVC.EventId eventId;
    public String contentId;
    public CCTVC.EventType eventType;
    public String url;
    /**
     * The count is not checked, so zero or negative values are returned by getEventNum as given.
     */
    public int eventNum = 1; // default: 1
    public String parentid;
    public String name;
    // 一级导航名称
    public String firstNavigation;
    // 二级导航名称
    public String secondNavigation;
    // 底部导航名称
    public String bottomNavigation;

    public CCTVEvent(Context context) {
        this.mContext = context;
    }

    /**
     * An event without an ID is reported as SUM; for example, new CCTVEvent(ctx) with only url set
     * gives "SUM".
     */
    public String getEventId() {
        if (eventId == null)
            return CCTVC.EventId.SUM.toString();
        else
            return eventId.toString();
    }

    public String getContentId() {
        if (contentId == null)
            return "";
        else
            return contentId;
    }

    /**
     * Returns the enum name; for example, WECHAT gives "WECHAT".
     */
    public String getEventType() {
        if (eventType == null)
            return "";
        else
            return eventType.toString();
    }

    public String getUrl() {
        if (url == null)
            return "";
        else
            return url;
    }

    public int getEventNum() {
        return eventNum;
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
