/*
 * Runs the theme app as if started with a Chinese SIM and checks what changes: event names,
 * downloading the lock screen APK, cancelling it, the no-network case and the theme center URL.
 * ChinaSimApp sets the SIM country before the app's own onCreate, so start-up already sees cn.
 * Each test opens ThemeMain against a started ThemeServer with the network on.
 */
package com.elbelix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.cydemex.flashlockscreen.theme.sexygirlyoga.R;
import com.elbelix.DeviceSetup;
import com.elbelix.common.ThemeConstants;
import com.elbelix.common.ThemeEvents;
import com.elbelix.utils.DownloadManager;
import com.elbelix.utils.ThemeAppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import themeserver.ThemeServer;

/** The app started on a device with a Chinese SIM. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ChinaRegionTest.ChinaSimApp.class)
public class ChinaRegionTest {

    public static class ChinaSimApp extends ThemeApp {
        @Override
        public void onCreate() {
            // This must come before super.onCreate so the value is in place when the app's
            // start-up runs.
            shadowOf((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).setSimCountryIso("cn");
            super.onCreate();
        }
    }

    private ThemeMain main;

    @Before
    public void open() throws Exception {
        ThemeServer.start();
        DeviceSetup.network(true);
        // windowFocusChanged(true) delivers the focus event the activity gets once its window is
        // shown. The idle call then runs whatever that posted.
        main = Robolectric.buildActivity(ThemeMain.class).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads which drawable the progress bar background was made from. theme_pb_bg means idle and
     * theme_dl_pb_bg means downloading.
     */
    private int barBackground() {
        return shadowOf(((ProgressBar) main.findViewById(R.id.theme_pb)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void eventNamesCarryChinaPrefix() {
        // Event names start with c_ under a cn SIM.
        assertEquals("c_0_click", ThemeEvents.clickEvent);
        assertEquals("c_0_show", ThemeEvents.showEvent);
    }

    @Test
    public void downloadFetchesLockScreenApkAndOpensInstaller() throws Exception {
        main.findViewById(R.id.theme_pb_container).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.theme_bt_cancel).getVisibility());
        Intent installer = null;
        // Waits up to 100 rounds of 50 ms (about five seconds) for the download to finish and the
        // installer activity to start.
        for (int i = 0; i < 100 && installer == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Uri.fromFile(new File(ThemeConstants.apkPath)), installer.getData());
        // The file at apkPath must be a full, valid APK, not a partial download.
        assertTrue(ThemeAppUtils.isValidApk(ThemeConstants.apkPath));
        // After success the cancel button is hidden, the bar is back to its idle background, and
        // no download remains registered.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.theme_bt_cancel).getVisibility());
        assertEquals(R.drawable.theme_pb_bg, barBackground());
        assertTrue(DownloadManager.mMap.isEmpty());

        // an empty answer reports a total of 0
        main.downLoadCallBack.onLoading(0, 0, false);
        // With a total of 0 the bar still reads 0 and no exception is thrown.
        assertEquals(0, ((ProgressBar) main.findViewById(R.id.theme_pb)).getProgress());
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesTheFile() throws Exception {
        main.findViewById(R.id.theme_pb_container).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs one main-thread task at a time and sleeps when idle, until the bar switches to its
        // downloading background or 500 rounds pass.
        for (int i = 0; i < 500 && barBackground() != R.drawable.theme_dl_pb_bg; i++) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        assertEquals("download started", R.drawable.theme_dl_pb_bg, barBackground());
        main.findViewById(R.id.theme_bt_cancel).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.theme_bt_cancel).getVisibility());
        // Gives the download thread time to see the cancel, then runs what it posted.
        Thread.sleep(500);
        looper.idle();
        // Cancelling removes the partial APK and starts no installer.
        assertFalse(new File(ThemeConstants.apkPath).exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(DownloadManager.mMap.isEmpty());
    }

    @Test
    public void downloadWithoutNetworkShowsToast() {
        // Turning the network off after setup means only this click sees no connection.
        DeviceSetup.network(false);
        main.findViewById(R.id.theme_pb_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertTrue(DownloadManager.mMap.isEmpty());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.theme_bt_cancel).getVisibility());
    }

    @Test
    public void themeCenterAsksForChinaMarket() {
        ThemeCenter center = Robolectric.buildActivity(ThemeCenter.class).setup().get();
        WebView web = center.findViewById(R.id.theme_webview);
        // With a cn SIM the list URL carries simCIso=cn and market=china. localC is the device
        // locale's country, US.
        assertEquals("http://theme-server.example:16070/themes?simCIso=cn&localC=US&market=china",
                shadowOf(web).getLastLoadedUrl());
    }
}
