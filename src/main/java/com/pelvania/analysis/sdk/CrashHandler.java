package com.pelvania.analysis.sdk;

import android.content.Context;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,有该类来接管程序,并记录错误信息.
 * 
 * <p>
 * UncaughtException
 * 既未被捕获的异常，常见的方法处理异常是在可能发生异常的代码外添加try…catch语句。但当出现了未被捕获的异常，程序便崩溃了。 <br>
 * UncaughtExceptionHandler 是接口的 一种情况，只有在 当前线程 因为一个 未被捕获异常 而将要终止的时候 该接口给我们提供了一个处理异常的机会。 <br>
 * 不过，当方法thread.run()被抛出的异常捕获时，线程的uncaughtException
 * 方法将不会被调用。这是因为在run()方法体内抛出的异常将直接使用try…catch进行捕获。
 * 
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler {

    // CrashHandler实例
    private static CrashHandler crashHandler;

    // 程序的Context对象
    private Context context;

    /** 保证只有一个CrashHandler实例 */
    private CrashHandler() {
    }

    /** 获取CrashHandler实例 */
    public static synchronized CrashHandler getInstance() {
        // The method is synchronized, so at most one instance is created.
        if (crashHandler != null) {
            return crashHandler;
        }
        crashHandler = new CrashHandler();
        return crashHandler;
    }

    /**
     * 初始化
     *
     * @param context
     */
    public void init(Context context) {
        this.context = context;
    }

    /**
     * 其它异常(当一个未被捕获的异常在一个线程中将要导致线程的终止时，Java虚拟机会调用uncaughtException)
     * 这里把异常信息保存到本地，然后退出程序。
     *
     * @param thread
     * @param ex
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // 判断是否收集异常信息
            if (Config.CATCH_UNCAUGHT_EXCEPTIONS) {
                try {
                    // 获取更完全的异常信息
                    final String exception = CommonUtils.getExceptionStack(ex);
                    // The crash is saved only when CATCH_UNCAUGHT_EXCEPTIONS is set; shutdown work
                    // runs either way, also when saving fails.
                    Data.saveDataToFile(context, Config.JSON_APP_ERROR_NODE, Data.getAppError(context, ex.toString(), exception));
                } catch (Exception e) {
                    LogUtils.e(e);
                }
            }
            // onKillProcess returns once the page is saved and the upload has finished.
            CCTVAgent.onKillProcess(context);
            // 退出程序
            ex.printStackTrace();
            // Exits with status 1; the crash is not passed on to any earlier handler.
            System.exit(1);
        } catch (Exception e) {
            LogUtils.e(e);
        }
    }
}
