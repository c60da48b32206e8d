/*
 * Holds the content details for one page, filled in by the app through public fields. Each String
 * getter returns an empty string in place of null, and recommendType is 0 unless set.
 */
package com.pelvania.analysis.sdk;

/**
 * 页面内容信息，由 CCTVAgent.setContentInfo 按页面登记
 */
public class CCTVContent {

    public String id;
    public String name;
    public String type; // CCTVC.ContentType
    /**
     * Page records take content_id from this link: for .../VIDE123.shtml?x=1, CommonUtils.linkToId
     * drops the query and the extension and gives VIDE123.
     */
    public String link;
    public int recommendType; // CCTVC.RecommendType
    public String parentid;
    public String jgId;
    // 一级导航名称
    public String firstNavigation;
    // 二级导航名称
    public String secondNavigation;
    // 底部导航名称
    public String bottomNavigation;

    public String getId() {
        return id == null ? "" : id;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getType() {
        return type == null ? "" : type;
    }

    public String getLink() {
        return link == null ? "" : link;
    }

    public int getRecommendType() {
        return recommendType;
    }

    public String getParentid() {
        return parentid == null ? "" : parentid;
    }

    public String getJgId() {
        return jgId == null ? "" : jgId;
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
