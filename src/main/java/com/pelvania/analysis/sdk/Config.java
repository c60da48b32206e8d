/*
 * Process-wide static settings and state shared by the SDK: upload addresses, the node name for
 * each kind of saved record, session fields, location values, flags set through CCTVAgent, and the
 * single-thread executor that orders page, event and error work. The fields are plain statics with
 * no locking. CCTVAgent writes many of them on the caller's thread, while queued tasks read them
 * on the executor thread.
 */
package com.pelvania.analysis.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Config {
	
	public static final boolean IS_ME = true;
	
    public static final String CTVIT_SHARED_PREFERENCES = "CTVIT_SHARED_PREFERENCES";

    public static String VDN_URL = "https://collector.example/mobileinf/rest/vdn/collect";

    public static String SERVER_URL = "";
    public static String SERVER_ERROR_URL = "";
    // 正式地址
    public static String SERVER_URL_DEFAULT = "https://collector.example/mobileinf/rest/receive/app";
    // 正式地址
    public static String SERVER_ERROR_URL_DEFAULT = "https://collector.example/mobileinf/rest/receive/error";

    public static String STRATEGY_URL = "https://download.example/apk/app/updateVersion.json";

    /**
     * Each record kind is passed to Data.saveDataToFile with its node name, so changing a name
     * changes where that kind of record is filed.
     */
    public static final String JSON_PAGE_NODE = "page";

    public static final String JSON_EVENT_NODE = "event";

    public static final String JSON_APP_ERROR_NODE = "app_error";

    public static final String JSON_SDK_ERROR_NODE = "sdk_error";
    
    //player node
    public static final String JSON_PLAYER_NODE = "video";

    // 会话开始时间（session开始时间，一次session是指在N分钟内连续打开的页面，N暂定3分钟）
    public static String SESSION_START_TIME;

    // 打开的页面供用户操作，若过一会这个页面还一直处于打开的状态，即会话过期，生成另一个sessionId
    public static String SESSION_ID;

    public static double LONGITUDE;

    public static double LATITUDE;

    public static double LAC;

    public static double CID;

    /**
     * Three minutes in milliseconds: 3 * 60 * 1000 = 180000.
     */
    public static long TIMER_DELAY_MILLIS = 3 * 60 * 1000;

    public static Context CUR_CONTEXT;

    public static Context PREV_CONTEXT;

    public static String PREV_LINK;

    public static String CACHED_FILE;

    /**
     * Only the first Collect.startPage sets this, and nothing resets it, so CCTVAgent.endPage
     * works once any page has started.
     */
    public static boolean START_PAGE;

    public static boolean DEBUG_ENABLED;

    public static boolean ONLY_WIFI;

    public static boolean CATCH_UNCAUGHT_EXCEPTIONS;

    /**
     * Set by the first onResume so that the crash handler is registered only once per process.
     */
    public static boolean ON_ERROR;

    public static Context tempPrevContext;
    public static String tempPrevLink;

    public static String CHANNEL;

    public static String APPKEY;

    public static String UMENG_ID;

    public static String GETUI_ID;
    public static CCTVUser userInfo;
    /**
     * Keyed by a context's toString; it is cleared when the session ends in onPause or in
     * onKillProcess.
     */
    public static Map<String, CCTVContent> contentMap = new HashMap<>();
    /**
     * A single worker thread runs the queued tasks one at a time, in the order they were
     * submitted.
     */
    public static ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    public static ApplicationInfo appInfo;

    public static boolean VDN_UPLOAD_DATA;
}
