/*
 * Constants that callers pass into events, content and player tracking: content-type strings,
 * recommendation slot numbers, and enums for event IDs, event types and player states. CCTVEvent
 * turns its enums into report fields with toString, so renaming an EventId or EventType constant
 * changes the reported value.
 */
package com.pelvania.analysis.sdk;

/**
 * 常量（constant）Final Fields
 */
public final class CCTVC {

    /**
     * 模块类型
     */
    public static final class ContentType {

        /**
         * Callers receive the string values, not the field names; for example, VR_LIVE gives
         * "vrLive".
         */
        public static final String LIVE = "live";
        public static final String VOD = "vod";
        public static final String VR_LIVE = "vrLive";
        public static final String VR_VOD = "vrVod";
        public static final String AUDIO_LIVE = "audioLive";
        public static final String AUDIO_VOD = "audioVod";
        public static final String PHOTO_ALBUM = "photoAlbum";
        public static final String PHOTO_ARTICLE = "photoArticle";
        public static final String LIVE_ON_VOD = "liveOnVod";
        public static final String VOD_ON_LIVE = "vodOnLive";
        public static final String H5 = "H5";
    }

    /**
     * 推荐类型
     */
    public static final class RecommendType {

        /**
         * These are plain int codes 1 to 5 rather than an enum, so any int is accepted where they
         * are used.
         */
        public static final int SPECIAL = 1; // 专题
        public static final int WATERFALL = 2; // 瀑布流
        public static final int RELATED = 3; // 相关推荐
        public static final int TOP = 4; // 页面头部推荐位
        public static final int AD = 5; // 广告
    }

    /**
     * 事件
     */
    public enum EventId {
        SHARE, // 分享
        COLLECT, // 收藏
        PRAISE, // 点赞
        PLAYER, // 播放
        SUM, // 底纹
        RECOMMENDED_DOWN_PAGE_NUMBER // 推荐位下页
    }

    public enum EventType {
        // --------------分享---------------------
        // Sina weibo, Tencent weibo, QZone, QQ, WeChat, WeChatMoments, Facebook, twitter, Email, Browser
        SINAWEIBO, TENCENTWEIBO, QZONE, QQ, WECHAT, WECHATMOMENTS, FACEBOOK, TWITTER, VIDEOLIVE, VIDEOVOD,
        /**
         * The list starts with sharing targets, then content kinds, then actions such as ADD and
         * CANCEL, with EMAIL and BROWSER at the end.
         */
        AUDIOLIVE, AUDIOVOD, VRLIVE, VRVOD, PHOTOALBUM, PHOTOARTICLE, H5, ADD, CANCEL, UPDATE, QUERY, EMAIL, BROWSER
    }

    /**
     * 播放器状态
     */
    public enum PlayerStatus {
        PREPARE, PLAYING, PAUSE, FAST, BUFFERING,
        ERROR, COMPLETE, REFRESH, RATECHANGE
    }
}
