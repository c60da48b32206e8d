package com.pelvania.analysis.sdk;

import android.content.Context;

final class Collect {

    public static void startPage(Context context) {
        try {
            Config.START_PAGE = true;
            // 设置页面打开的时间
            CommonUtils.setPageStartTime(context);
            // Start and end times are read back from CommonUtils just after the start time was
            // set.
            long nStartTime = CommonUtils.getPageStartTime(context);
            long nEndTime = CommonUtils.getPageEndTime(context);
            // The gap between the new start and the previous page end.
            long nDelay = nStartTime - nEndTime;
            // A start before the previous page end is moved to that end, so pages don't overlap;
            // for example start 4000 and end 5000 gives 5000.
            if (nDelay < 0) {
                nStartTime -= nDelay;
                CommonUtils.setPageStartTime(context, nStartTime);
            }
            // Called on every page start.
            CommonUtils.createSession();
        } catch (Exception e) {
            try {
                LogUtils.e(e);
                Data.saveDataToFile(context, Config.JSON_SDK_ERROR_NODE, Data.getSdkError(context, CommonUtils.getExceptionStack(e)));
            } catch (Exception e1) {
                LogUtils.e(e1);
            }
        }
    }

    public static void endPage(Context context) {
        try {
            // 设置页面关闭的时间
            CommonUtils.setPageEndTime(context);
            // The end time must be set before getPageInfo builds the record.
            Data.saveDataToFile(context, Config.JSON_PAGE_NODE, Data.getPageInfo(context));
        } catch (Exception e) {
            try {
                LogUtils.e(e);
                Data.saveDataToFile(context, Config.JSON_SDK_ERROR_NODE, Data.getSdkError(context, CommonUtils.getExceptionStack(e)));
            } catch (Exception e1) {
                LogUtils.e(e1);
            }
        }
    }

    public static Thread sendToServer(final Context context) {

        // Each upload runs on a new thread, not on the single-thread executor, so uploads can
        // overlap page work. The thread is returned for a caller that must wait for the upload.
        Thread upload = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!Config.ONLY_WIFI) {
                        Data.sendToServer(context);
                    } else {
                        // With ONLY_WIFI set, data is held back until a call is made while on
                        // Wi-Fi.
                        if (CommonUtils.isWifi(context)) {
                            Data.sendToServer(context);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(e);
                }
            }
        });
        upload.start();
        return upload;
    }

    public static void endAndStart(final Context context) {
        Config.singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Order matters: close the page, start the upload, then open a fresh page.
                Collect.endPage(context);
                Collect.sendToServer(context);
                Collect.startPage(context);
            }
        });
    }
}
