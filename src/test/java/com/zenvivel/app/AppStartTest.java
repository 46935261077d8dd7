/*
 * Robolectric tests of what app start-up leaves behind and of the choices it makes from device
 * state. The first test only reads state, so it relies on the bootstrap having run as the test
 * application started: storage folders, FileConfig's path, the shared context, log tag, event
 * names, platform constants and preferences. The other tests mount external storage with
 * ShadowEnvironment and rerun initialization or file logging to see folders and logs move there,
 * or set SIM country and locale to check the region rule.
 */
package com.zenvivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.elbelix.DeviceSetup;
import com.elbelix.common.AppPreferences;
import com.elbelix.common.ThemeEvents;
import com.elbelix.utils.RegionUtils;
import com.zenvivel.compat.MissedApi;
import com.zenvivel.device.AppContext;
import com.zenvivel.files.FileConfig;
import com.zenvivel.log.DebugLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartRunsBootstrapToItsEnd() {
        Context app = RuntimeEnvironment.getApplication();
        // External storage is not mounted here, so the root sits under the app's internal files
        // folder.
        String root = app.getFilesDir().getPath() + File.separator + "iDoLockscreen";
        assertEquals(root, StoragePaths.rootDir);
        for (String dir : new String[] {"download", "temp", "image", "data", "themeZip"}) {
            assertTrue(dir, new File(root, dir).isDirectory());
        }
        // FileConfig's root is the themeZip folder with a trailing slash, so callers append a file
        // name directly, as the archive path does with the package name plus ".iDoD".
        assertEquals(root + File.separator + "themeZip/", FileConfig.rootDir);
        assertSame(app, AppContext.getContext());
        assertEquals("App", AppContext.getDirName());
        assertEquals("Sample Theme", DebugLog.logTagPrefix);
        assertEquals("g_0_click", ThemeEvents.clickEvent);
        assertEquals("g_0_themeCenter", ThemeEvents.themeCenterEvent);
        // the platform's values, resolved by the system delegates
        assertEquals(14, MissedApi.wifiApStateFailed);
        assertEquals(13, MissedApi.wifiApStateEnabled);
        // prefs open under the process name given in InitConfig
        assertEquals(app.getPackageName(), RuntimeInfo.processName);
        // Preferences live in the file named package + "_pref", so first_launch written false here
        // reads back false despite the default of true.
        AppPreferences.setFirstLaunch(false);
        assertFalse(app.getSharedPreferences(app.getPackageName() + "_pref", Context.MODE_PRIVATE)
                .getBoolean("first_launch", true));
    }

    @Test
    public void storageFoldersGoToExternalStorageWhenMounted() {
        // Mounting external storage before rerunning initialize moves the root there; the config
        // carries the same app name and package-named process the start-up uses.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        InitConfig config = new InitConfig();
        config.application = RuntimeEnvironment.getApplication();
        config.appName = "App";
        config.processName = config.application.getPackageName();
        AppBootstrap.initialize(config);
        String root = Environment.getExternalStorageDirectory() + File.separator + "iDoLockscreen";
        assertEquals(root, StoragePaths.rootDir);
        assertTrue(new File(root, "themeZip").isDirectory());
    }

    @Test
    public void fileLogAndCrashLogGoUnderExternalStorage() throws Exception {
        File logDir = new File(Environment.getExternalStorageDirectory(), "zenvivel/App/.log");
        // While storage is unmounted, enabling file logging writes nothing into the log folder.
        DebugLog.setFileLogging(true, true);
        assertFalse("not mounted: logcat only", logDir.exists() && logDir.list().length > 0);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DebugLog.setFileLogging(true, true);
        File[] logs = logDir.listFiles();
        // Once mounted, exactly one log file appears, named with user and process numbers and
        // ending in the package name.
        assertEquals(1, logs.length);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        assertTrue(logs[0].getName(), logs[0].getName().matches(".+_u-\\d+_p-\\d+_" + pkg + "\\.log"));
        DebugLog.error("first line");

        final Throwable[] handedOn = new Throwable[1];
        // The thread's earlier handler records what reaches it, to show the crash handler passes
        // the crash on after logging it.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        DebugLog.installCrashHandler();
        IllegalStateException crash = new IllegalStateException("boom");
        Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handedOn[0]);

        // The file holds a header with package and model, the logged line, and the crash with its
        // message; the line after [BEGIN] ends with the package name.
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log.contains("+++ packageName: " + pkg));
        assertTrue(log.contains("+++ model: "));
        assertTrue(log.contains("first line"));
        assertTrue(log.contains("Uncaught Exception from main thread: java.lang.IllegalStateException"));
        assertTrue(log.contains("boom"));
        String crashBlock = log.substring(log.indexOf("[BEGIN]"));
        assertTrue(crashBlock, crashBlock.split("\n")[1].endsWith(pkg));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void regionFollowsLocaleWhenSimIsNotChinese() {
        // A zh-rCN locale counts as China even when the SIM says us.
        DeviceSetup.simCountry("us");
        assertTrue(RegionUtils.isChinaRegion(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void regionFollowsSimAndRemembersIt() {
        Context app = RuntimeEnvironment.getApplication();
        // No SIM and the default locale start as not China; a cn SIM turns it on, an empty SIM
        // country keeps the last answer, and a us SIM turns it off again.
        assertFalse(RegionUtils.isChinaRegion(app));
        DeviceSetup.simCountry("cn");
        assertTrue(RegionUtils.isChinaRegion(app));
        DeviceSetup.simCountry("");
        assertTrue("the last SIM seen is remembered", RegionUtils.isChinaRegion(app));
        DeviceSetup.simCountry("us");
        assertFalse(RegionUtils.isChinaRegion(app));
    }
}
