/*
 * Holds one player snapshot (position, rate and URL) for CCTVPlayerTracker.setStatus; the getters
 * turn null or empty values into "", so the tracker can test for a missing rate or URL.
 */
package com.pelvania.analysis.sdk;

import android.text.TextUtils;

public class CCTVPlayerStatus {

    public String currentPosition;
    public String rate;
    public String url;

    public String getCurrentPosition() {
        if (TextUtils.isEmpty(currentPosition))
            return "";
        else
            return currentPosition;
    }

    public String getRate() {
        if (TextUtils.isEmpty(rate))
            return "";
        else
            return rate;
    }

    public String getUrl() {
        if (TextUtils.isEmpty(url))
            return "";
        else
            return url;
    }
}
