/*
 * Holds the data for one playback record. Each String getter returns an empty string in place of
 * null, and duration is 0 unless set.
 */
package com.pelvania.analysis.sdk;

/**
 * 多元数据（VDN）的一条播放记录，由 VdnData.post 发送
 */
public class VdnEntity {

    /**
     * Sent as content_id inside the video array of the upload, as JobsTest checks.
     */
    public String contentId;
    public String contentName;
    public String playerId;
    public String playerUrl;
    public String playerRate;
    public String playerStatus;
    public long duration;

    public String getContentId() {
        return contentId == null ? "" : contentId;
    }

    public String getContentName() {
        return contentName == null ? "" : contentName;
    }

    public String getPlayerId() {
        return playerId == null ? "" : playerId;
    }

    public String getPlayerUrl() {
        return playerUrl == null ? "" : playerUrl;
    }

    public String getPlayerRate() {
        return playerRate == null ? "" : playerRate;
    }

    public String getPlayerStatus() {
        return playerStatus == null ? "" : playerStatus;
    }

    public long getDuration() {
        return duration;
    }
}
