/*
 * Reads identity and environment values for reporting: the app key and channel, the version name
 * and code, a device identifier, build fields and the screen size, and it can trigger a location
 * lookup. The key and channel prefer values set in Config over the manifest meta-data. Each method
 * is static and independent. Every method except getDeviceId declares Exception, so callers must
 * handle failures; getDeviceId instead falls back step by step to other IDs.
 */
package com.pelvania.analysis.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class AppInfo {
    // 获取appkey
    public static String getAppKey(Context context) throws Exception {

        // A value set through CCTVAgent.setAppkey wins; only a null or empty one falls through to
        // the manifest meta-data.
        if (!TextUtils.isEmpty(Config.APPKEY))
            return Config.APPKEY;

        // Bundle.getString returns null for an absent key, so this can return null when the key is
        // missing from the manifest.
        return CommonUtils.getMetaDataValue(context).metaData.getString("CCTV_APPKEY");
    }

    // 获取渠道
    public static String getChannel(Context context) throws Exception {

        // Same rule as the app key: a non-empty channel from CCTVAgent.setChannel overrides the
        // manifest meta-data.
        if (!TextUtils.isEmpty(Config.CHANNEL))
            return Config.CHANNEL;

        return CommonUtils.getMetaDataValue(context).metaData.getString("CCTV_CHANNEL");
    }

    // 获取App版本名称（手机端显示的app版本号） AndroidManifest.xml中定义的属性：android:versionName
    public static String getAppVersionName(Context context) throws Exception {
        // Both version values come from the object that CommonUtils.getAppManifestTag returns.
        return CommonUtils.getAppManifestTag(context).versionName;
    }

    // 获取App版本标识（整数，版本号的唯一标识，值越大越新） AndroidManifest.xml中定义的属性：android:versionCode
    public static int getAppVersionCode(Context context) throws Exception {
        return CommonUtils.getAppManifestTag(context).versionCode;
    }

    // 获取手机的设备号，与手机识别码是类似的作用
    public static String getDeviceId(Context context) {
        String deviceId = "";
        try {
            // The telephony ID is read only when READ_PHONE_STATE is granted; otherwise deviceId
            // stays empty and the next fallback runs.
            if (context != null && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();
            }
            // An empty result, or one equal to the listed constant, is replaced by the secure
            // Android ID.
            if (TextUtils.isEmpty(deviceId) || "000000000000000".equals(deviceId)) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            // On any failure above, the Android ID is used instead and the error is logged.
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            LogUtils.e(e);
        }
        // This is the last fallback: an empty ID, or one equal to the listed constant, is replaced
        // by Build.SERIAL.
        if (TextUtils.isEmpty(deviceId) || "9774d56d682e549c".equals(deviceId)) {
            deviceId = Build.SERIAL;
        }
        return deviceId;
    }

    // 手机生产厂商
    public static String getManufacturer() throws Exception {
        return Build.MANUFACTURER;
    }

    // 获取手机型号
    public static String getProductModel() throws Exception {
        // Removes the manufacturer string and all spaces from the model, matching case exactly;
        // for example, manufacturer "Maker" and model "Maker X 10" give "X10".
        return Build.MODEL.replace(getManufacturer(), "").replace(" ", "");
    }

    // 手机操作系统版本
    public static String getOsVersion() throws Exception {
        return Build.VERSION.RELEASE;
    }

    // 手机分辨率
    public static String getResolution(Context context) throws Exception {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Width and height in pixels are joined by '*', for example 1080*1920.
        return width + "*" + height;
    }

    public static void getLongitudeAndLatitudeOrCell(Context context) throws Exception {

        LocationUtils locationUtils = new LocationUtils(context);
        // 检查GPS是否开启
        // A location lookup runs only when LocationUtils reports the provider as enabled; the
        // result is not returned from this method.
        if (locationUtils.isEnabled()) {
            locationUtils.gps_or_network_exec();
        }
    }
}
