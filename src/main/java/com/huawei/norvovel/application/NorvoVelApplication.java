/*
 * Process-wide setup. onCreate stores the application as the static context returned by
 * getAppContext, asks the VrConnectionManager singleton to bind its service, and logs the
 * package's version code. setAppContext ignores null, so a stored context is never cleared through
 * it.
 */
package com.huawei.norvovel.application;

import android.app.Application;
import android.content.Context;

import app.norvovel.connection.VrConnectionManager;
import app.util.LogUtil;
import app.util.StringUtils;

/**
 * application of norvovel
 */
public class NorvoVelApplication extends Application {

    public static final String LOG_TAG = LogUtil.buildTag("NorvoVelApplication");

    public static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    private String getVersionCodeText() {
        // Reads the version code of this fixed package name, not of getPackageName().
        return "norvovel version code = " + StringUtils.getPackageVersionCode(this, "com.huawei.norvovel");
    }

    public static void setAppContext(Context context) {
        if (context != null) {
            NorvoVelApplication.appContext = context;
        }
    }

    @Override
    public void onCreate() {
        LogUtil.info(LOG_TAG, () -> "enter onCreate");
        super.onCreate();

        // Stored after super.onCreate, so later callers of getAppContext receive the application
        // object.
        setAppContext(this);

        // init connection manager
        VrConnectionManager manager = VrConnectionManager.getInstance();
        manager.bindService(false);

        // log version code
        LogUtil.info(LOG_TAG, this::getVersionCodeText);
    }

}
