/*
 * Static helpers shared by the SDK: time formatting, network checks, page start and end times, the
 * session ID and its expiry timer, the check for leaving the app, a daily upload counter, turning
 * a link into an ID, the cache file path and file I/O. Session state lives in Config.
 * createSession fills SESSION_ID only while it is null, and each timer tick clears it and calls
 * Collect.endAndStart, so the current page is closed and the next one opens in a new session. Page
 * times go through SPUtils, so SPUtils.clear resets them, while the upload counter is kept in a
 * preferences file of its own.
 */
package com.pelvania.analysis.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

final class CommonUtils {

    /**
     * Keys for page start and end times in epoch milliseconds; a key that was never set reads as 0
     * through SPUtils.getLong.
     */
    private static final String PAGE_START_TIME = "page_start_time";
    private static final String PAGE_END_TIME = "page_end_time";
    // 每天的发送记录，不在 SPUtils.clear 清空的文件中
    private static final String SUBMITTED_PREFERENCES = Config.CTVIT_SHARED_PREFERENCES + "_SUBMITTED";
    private static final String CACHED_FILE_NAME = "cctv_cached_data.json";

    /**
     * The one expiry timer, only changed inside the synchronized startTimer and stopTimer; null
     * while no timer runs.
     */
    private static Timer timer;

    public static String getCurTime() {
        return formatTime(System.currentTimeMillis());
    }

    /**
     * A new SimpleDateFormat is made on each call, because one shared SimpleDateFormat instance is
     * not thread-safe; the output uses the default locale and time zone.
     */
    private static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }

    public static String getActivityName(Context context) {
        // PREV_CONTEXT is null on the first page.
        if (context == null)
            return "";
        else
            return context.getClass().getName();
    }

    /**
     * Returns null when there is no ConnectivityManager, no active network, or an active network
     * that is not connected, so both callers treat all three cases as offline.
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return null;
        else
            return info;
    }

    /**
     * Empty when offline; otherwise the type name, such as WIFI or MOBILE.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info == null ? "" : info.getTypeName();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static void setPageStartTime(Context context) {
        setPageStartTime(context, System.currentTimeMillis());
    }

    /**
     * Takes an explicit time; RulesTest uses it to put the start in the future or six hours in the
     * past.
     */
    public static void setPageStartTime(Context context, long time) {
        SPUtils.putLong(context, PAGE_START_TIME, time);
    }

    public static void setPageEndTime(Context context) {
        SPUtils.putLong(context, PAGE_END_TIME, System.currentTimeMillis());
    }

    public static long getPageStartTime(Context context) {
        return SPUtils.getLong(context, PAGE_START_TIME);
    }

    public static long getPageEndTime(Context context) {
        return SPUtils.getLong(context, PAGE_END_TIME);
    }

    /**
     * A start time that was never set is 0, so this formats the epoch in local time.
     */
    public static String getPageStartFormatTime(Context context) {
        return formatTime(getPageStartTime(context));
    }

    /**
     * Repeated calls while a session is open keep the existing ID and start time.
     */
    public static void createSession() {
        // A session stays until it is set to null (leaving the app, session expiry, onKillProcess).
        if (Config.SESSION_ID == null) {
            Config.SESSION_ID = UUID.randomUUID().toString();
            Config.SESSION_START_TIME = getCurTime();
        }
    }

    /**
     * Any running timer is cancelled first, so there is never more than one. The timer runs as a
     * daemon and fires after TIMER_DELAY_MILLIS, then again every TIMER_DELAY_MILLIS, for example
     * every 300 ms in the session-expiry test.
     */
    public static synchronized void startTimer() {
        stopTimer();
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // session过期：当前页面关闭并上报，新页面在新的session中开始
                Config.SESSION_ID = null;
                Config.SESSION_START_TIME = null;
                // Runs on the timer's thread and uses whatever CUR_CONTEXT holds at that moment.
                Collect.endAndStart(Config.CUR_CONTEXT);
            }
        }, Config.TIMER_DELAY_MILLIS, Config.TIMER_DELAY_MILLIS);
    }

    /**
     * Does nothing when no timer is running; the field is cleared after cancel so the next
     * startTimer starts from scratch.
     */
    public static synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * True when the app is not in the foreground: the process list is null, this package has no
     * entry in it, or its entry has any importance other than IMPORTANCE_FOREGROUND.
     */
    public static boolean isLeave(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null)
            return true;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (context.getPackageName().equals(process.processName)) {
                return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return true;
    }

    public static void saveSubmittedFrequency(Context context) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        SharedPreferences sp = context.getSharedPreferences(SUBMITTED_PREFERENCES, Context.MODE_PRIVATE);
        // The count restarts whenever the stored date is not today: a count of 5 saved on an
        // earlier day becomes 1, while a count of 5 saved today becomes 6.
        int count = today.equals(sp.getString("submitted_date", "")) ? sp.getInt("submitted_count", 0) : 0;
        sp.edit().putString("submitted_date", today).putInt("submitted_count", count + 1).apply();
    }

    public static String linkToId(String link) {
        if (isBlank(link))
            return "";
        String id = link;
        int end = id.indexOf('?');
        if (end >= 0)
            id = id.substring(0, end);
        id = id.substring(id.lastIndexOf('/') + 1);
        int dot = id.lastIndexOf('.');
        return dot > 0 ? id.substring(0, dot) : id;
    }

    public static String getCachedFile(Context context) {
        // This also stores the path in Config.CACHED_FILE, so that field only holds the path after
        // this method has run.
        Config.CACHED_FILE = new File(context.getFilesDir(), CACHED_FILE_NAME).getAbsolutePath();
        return Config.CACHED_FILE;
    }

    /**
     * Reads the whole file as UTF-8 and throws if the file is missing.
     */
    public static String readFile(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Creates the file or replaces whatever it held, since Files.write with no options creates or
     * truncates.
     */
    public static void writeFile(String path, String text) throws Exception {
        Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean isBlank(String text) {
        // Text made only of whitespace counts as blank.
        return text == null || text.trim().isEmpty();
    }

    public static String getExceptionStack(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The first call looks up the application info with its metadata; later calls return the copy
     * kept in Config.appInfo.
     */
    public static ApplicationInfo getMetaDataValue(Context context) throws Exception {
        if (Config.appInfo == null) {
            Config.appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        }
        return Config.appInfo;
    }

    /**
     * Not kept between calls; every call asks the PackageManager again.
     */
    public static PackageInfo getAppManifestTag(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
}
