/*
 * Configures and starts the shared app framework with debug, crash reporting, analytics and update
 * checks turned off. It then runs the region check and builds the analytics event names.
 */
package com.elbelix.base;

import android.app.Application;

import com.zenvivel.app.AppBootstrap;
import com.zenvivel.app.InitConfig;
import com.zenvivel.device.AppContext;
import com.elbelix.common.ThemeEvents;
import com.elbelix.utils.RegionUtils;

public class ThemeApp extends Application {

    private static final String LOGTAG = "Sample Theme";

    public ThemeApp() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        InitConfig config = new InitConfig();
        config.application = this;
        config.appName = "App";
        config.processName = getPackageName();
        config.debugEnabled = false;
        config.crashReport = false;
        config.analytics = false;
        config.logTagPrefix = LOGTAG;
        config.checkUpdate = false;
        config.logFlags = 134217728;

        // An initialization failure is ignored, so the region check and event-name setup below
        // still run.
        try {
            AppBootstrap.initialize(config);

        } catch (Exception e) {
        }

        // Runs before initEventNames, which picks its c_ or g_ prefix through
        // RegionUtils.isChinaRegion.
        RegionUtils.detectChinaRegion(getApplicationContext());
        ThemeEvents.initEventNames(AppContext.getContext());

    }
}
