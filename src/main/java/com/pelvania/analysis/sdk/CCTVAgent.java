/*
 * Static entry points for page, event and error reporting, plus setters that write values into
 * Config. Page, event and error work is queued on Config.singleThreadExecutor, so it runs in call
 * order off the caller's thread, while uploads go through Collect.sendToServer on their own
 * threads. The first onResume installs the crash handler, and every onResume starts the session
 * timer and a page. onPause ends the page and, when CommonUtils.isLeave reports that the app was
 * left, ends the session, saves open player trackers, starts an upload and calls SPUtils.clear.
 */
package com.pelvania.analysis.sdk;

import android.content.Context;

import java.util.concurrent.Future;

public final class CCTVAgent {

    /**
     * 手动修改服务器地址
     *
     * @param serverUrl      数据上报地址
     * @param serverErrorUrl 错误上报地址
     */
    public static void setServerURL(String serverUrl, String serverErrorUrl) {
        // The addresses are only stored here, so they apply to uploads that read Config after this
        // call.
        Config.SERVER_URL = serverUrl;
        Config.SERVER_ERROR_URL = serverErrorUrl;
    }

    protected CCTVAgent() {
    }

    /**
     * 初始化方法
     */
    public static void init(Context context) {
        // The upload starts on its own thread and is not awaited, so the frequency record is saved
        // while the upload may still be running.
        Collect.sendToServer(context);
        // 保存每天的发送记录和次数
        CommonUtils.saveSubmittedFrequency(context);
    }

    /**
     * 页面统计(Activities)
     *
     * @param context
     */
    public static void onResume(Context context) {

        // ON_ERROR is set before the registration task is queued, so only the first resume
        // installs the crash handler.
        if (!Config.ON_ERROR) {
            Config.ON_ERROR = true;
            onError(context);
            LogUtils.i("初始化异常监听...");
        }

        // Set on the caller's thread, so it points at the most recently resumed context even
        // before the queued page start runs.
        Config.CUR_CONTEXT = context;
        // The timer runs from resume; onPause stops it only when the app is left.
        CommonUtils.startTimer();
        Config.singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Collect.startPage(context);
            }
        });
    }

    public static void onPause(Context context) {

        // Queued behind any earlier start, so a page's end is always recorded after its start.
        Config.singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Collect.endPage(context);
                // 状态切换时的判断
                if (CommonUtils.isLeave(context)) {
                    CommonUtils.stopTimer();
                    Config.SESSION_ID = null;
                    Config.SESSION_START_TIME = null;
                    CCTVPlayerTracker.endPlayerAll();
                    Config.contentMap.clear();
                    Collect.sendToServer(context);
                    SPUtils.clear(context);
                }
            }
        });
    }

    /**
     * 页面统计(fragment)
     *
     * @param context
     */
    @Deprecated
    public static void startPage(Context context) {
        Collect.startPage(context);
    }

    /**
     * fragment页面停留
     *
     * @param context
     */
    @Deprecated
    public static void endPage(Context context) {
        // Only Collect.startPage sets START_PAGE and nothing here resets it, so once any page has
        // started this check always passes.
        if (Config.START_PAGE)
            Collect.endPage(context);
    }

    /**
     * 开启程序内部的异常信息收集，此方法在UI线程调用，否则收集不到报错信息；
     *
     * @param isGather 是否开启收集异常信息。
     */
    public static void setCatchUncaughtExceptions(boolean isGather) {
        // CrashHandler reads this flag when a crash arrives; when it is false the crash is not
        // saved, but the shutdown still runs.
        Config.CATCH_UNCAUGHT_EXCEPTIONS = isGather;
    }

    /**
     * 注册未捕获异常的处理器
     *
     * @param context
     */
    private static void onError(final Context context) {
        // Registration runs on the executor thread, so the handler takes effect shortly after the
        // first onResume. It replaces any earlier default handler without calling it.
        Config.singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CrashHandler crashHandler = CrashHandler.getInstance();

                // 注册crashHandler
                crashHandler.init(context);

                Thread.setDefaultUncaughtExceptionHandler(crashHandler);
            }
        });
    }

    /**
     * 手动调用错误统计
     *
     * @param context
     * @param error
     * @param stackInfo
     */
    public static void onError(final Context context, final String error, final String stackInfo) {
        Config.singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // If building or saving the app error throws, that failure is saved as an SDK
                    // error record instead; a second failure is only logged.
                    Data.saveDataToFile(context, Config.JSON_APP_ERROR_NODE, Data.getAppError(context, error, stackInfo));
                } catch (Exception e) {
                    try {
                        LogUtils.e(e);
                        Data.saveDataToFile(context, Config.JSON_SDK_ERROR_NODE, Data.getSdkError(context, CommonUtils.getExceptionStack(e)));
                    } catch (Exception e1) {
                        LogUtils.e(e1);
                    }
                }
            }
        });
    }

    /**
     * 事件统计
     */
    public static void onEvent(final Context context, final CCTVEvent info) {

        Config.singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The same fallback to an SDK error record applies here as for manual errors.
                    Data.saveDataToFile(context, Config.JSON_EVENT_NODE, Data.getEvent(context, info));
                } catch (Exception e) {
                    try {
                        LogUtils.e(e);
                        Data.saveDataToFile(context, Config.JSON_SDK_ERROR_NODE, Data.getSdkError(context, CommonUtils.getExceptionStack(e)));
                    } catch (Exception e1) {
                        LogUtils.e(e1);
                    }
                }
            }
        });
    }

    public static void setUserInfo(CCTVUser user) {
        // There is one user for the whole process; each call replaces the previous one.
        Config.userInfo = user;
    }

    public static void setContentInfo(CCTVContent contentInfo, Context context) {
        // Content is keyed by the context's toString, so distinct context instances usually get
        // separate entries. Entries stay until onPause sees the app left or onKillProcess runs.
        String key = context.toString();
        Config.contentMap.put(key, contentInfo);
    }

    /**
     * 是否开启LOG调试
     *
     * @param enabled
     */
    public static void setDebug(boolean enabled) {
        Config.DEBUG_ENABLED = enabled;
    }

    /**
     * 设置是否只在wifi下发送
     *
     * @param enabled
     */
    public static void setOnlyWifi(boolean enabled) {
        Config.ONLY_WIFI = enabled;
    }

    /**
     * killProcess前的处理
     *
     * @param context
     */
    public static void onKillProcess(final Context context) {
        // The upload is started before the session fields are cleared; the upload runs on its own
        // thread, so it may read them after they are cleared. The process is killed right after
        // this call, so it returns only once the page is saved and the upload has finished.
        Future<?> flush = Config.singleThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Collect.endPage(context);
                CommonUtils.stopTimer();
                Thread upload = Collect.sendToServer(context);
                // session过期
                Config.SESSION_ID = null;
                Config.SESSION_START_TIME = null;
                Config.contentMap.clear();
                try {
                    upload.join();
                } catch (InterruptedException e) {
                    LogUtils.e(e);
                }
            }
        });
        try {
            // Blocks the caller until the queued task, including its join on the upload, has
            // finished; any failure is logged and the method returns anyway.
            flush.get();
        } catch (Exception e) {
            LogUtils.e(e);
        }
    }

    /**
     * 手动设置渠道
     *
     * @param channel
     */
    public static void setChannel(String channel) {
        // While non-empty, this overrides the manifest channel read by AppInfo.getChannel.
        Config.CHANNEL = channel;
    }

    /**
     * 手动设置APPKey
     *
     * @param appKey
     */
    public static void setAppkey(String appKey) {
        // While non-empty, this overrides the manifest key read by AppInfo.getAppKey.
        Config.APPKEY = appKey;
    }

    /**
     * 是否开启多元数据
     *
     * @param vdnOpened
     */
    public static void setVdnUploadData(boolean vdnOpened) {
        Config.VDN_UPLOAD_DATA = vdnOpened;
    }

    /**
     * 手动设置UMENG_ID
     *
     * @param umengId
     */
    public static void setUmengId(String umengId) {
        Config.UMENG_ID = umengId;
    }

    /**
     * 手动设置GETUI_ID
     *
     * @param getuiId
     */
    public static void setGetuiId(String getuiId) {
        Config.GETUI_ID = getuiId;
    }
}
