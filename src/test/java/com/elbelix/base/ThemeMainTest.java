/*
 * Robolectric tests that open the theme activity and check what it shows and starts: theme texts
 * and previews from the app's assets or from a cached bean, the Chinese texts, the background
 * export of the theme archive, and how the main button's label and click follow the lock screen
 * app's version, a downloaded APK, the server's answer and the theme in use. Tests build the
 * activity through open() and click through click(), and both idle the main looper so queued work
 * runs before assertions. forgetTheme clears the static state a test may leave behind: the cached
 * theme bean and the APK file.
 */
package com.elbelix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydemex.flashlockscreen.theme.sexygirlyoga.R;
import com.elbelix.DeviceSetup;
import com.elbelix.bean.ThemeBean;
import com.elbelix.common.ThemeConstants;
import com.elbelix.utils.ThemeAppUtils;
import com.elbelix.utils.ThemeStatusRequest;
import com.zenvivel.files.FileConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipFile;

import themeserver.ThemeServer;

@RunWith(RobolectricTestRunner.class)
public class ThemeMainTest {

    /**
     * setup() runs the activity through create, start, resume and visible, and window focus is
     * reported after that; idling the main looper then runs the handler posts queued during those
     * calls, so assertions see the settled screen.
     */
    private static ThemeMain open() {
        ThemeMain main = Robolectric.buildActivity(ThemeMain.class).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String text(ThemeMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * performClick runs the view's own listener; the idle afterwards runs whatever that listener
     * posted to the main thread.
     */
    private static void click(ThemeMain main, int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric's shadow of the application records started activities and services, which tests
     * take off one at a time with getNextStartedActivity and getNextStartedService.
     */
    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs after every test: clearing the static bean makes the next open() load the theme again,
     * and deleting the APK keeps one test's file from turning another test's button into Install.
     */
    @After
    public void forgetTheme() {
        ThemeAppUtils.cachedThemeBean = null;
        new File(ThemeConstants.apkPath).delete();
    }

    @Test
    public void showsThemeFromAssets() {
        // With no cached bean the theme comes from the assets, and with no lock screen app set up
        // the button offers Download.
        ThemeMain main = open();
        assertEquals("Yoga Girl", text(main, R.id.theme_title_text));
        assertEquals("Calm yoga poses at sunrise for your lock screen.", text(main, R.id.theme_brief_detail));
        assertEquals("Brief", text(main, R.id.theme_brief));
        assertEquals(3, ((LinearLayout) main.findViewById(R.id.theme_imgs_container)).getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.theme_title).getVisibility());
        assertEquals("Download", text(main, R.id.theme_pb_text));
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseDeviceShowsChineseTexts() {
        // The zh qualifier sets the device locale, so the title and description come from the
        // theme's Chinese entries.
        ThemeMain main = open();
        assertEquals("瑜伽女孩", text(main, R.id.theme_title_text));
        assertEquals("清晨瑜伽，让锁屏更宁静。", text(main, R.id.theme_brief_detail));
    }

    @Test
    public void themeWithoutPreviewsShowsThreePlaceholders() {
        ThemeBean bean = new ThemeBean();
        bean.previews = new ArrayList<String>();
        bean.themeNames = new HashMap<String, String>();
        bean.themeDesc = new HashMap<String, String>();
        // Setting the static cache before open() makes the activity use this bean instead of the
        // assets; with an empty preview list it still fills three slots, each showing the failure
        // drawable.
        ThemeAppUtils.cachedThemeBean = bean;
        LinearLayout previews = open().findViewById(R.id.theme_imgs_container);
        assertEquals(3, previews.getChildCount());
        assertEquals(R.drawable.theme_failure_img,
                shadowOf(((android.widget.ImageView) previews.getChildAt(0)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void opensExportTheAssetsAsArchiveReplacingAnOlderOne() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        File archive = new File(FileConfig.rootDir + pkg + ".iDoD");
        // Junk bytes at the archive path show that the export replaces an existing file rather
        // than keeping it.
        Files.write(archive.toPath(), "old".getBytes());
        open();
        // The export runs on a worker thread, so this polls up to 100 times at 100 ms, about 10 s,
        // until the archive opens as a zip holding assets/theme.xml.
        for (int i = 0; i < 100 && !hasThemeXml(archive); i++) {
            Thread.sleep(100);
        }
        assertTrue(hasThemeXml(archive));
        // The temporary copy under tempDir is gone once the export has finished.
        assertFalse(new File(com.zenvivel.app.StoragePaths.tempDir + pkg).exists());
    }

    private static boolean hasThemeXml(File archive) {
        // Any failure to open, including the leftover "old" bytes that are not a zip, counts as
        // not yet exported.
        try (ZipFile zip = new ZipFile(archive)) {
            return zip.getEntry("assets/theme.xml") != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void useAppliesThemeWhenLockScreenIsNewEnough() {
        // 3012 % 1000 = 12 reaches the lockscreenVersion of 10, so the button reads Use; with null
        // as the second argument this theme is not the one in use.
        DeviceSetup.lockScreen(3012, null);
        ThemeMain main = open();
        assertEquals("Use", text(main, R.id.theme_pb_text));
        click(main, R.id.theme_pb_container);
        // Use starts a service in the lock screen app, not an activity, with invoke_type "theme"
        // and this package as theme_pkg.
        Intent started = app().getNextStartedService();
        assertEquals("com.zenvivel.fls.BootInvoker", started.getComponent().getClassName());
        assertEquals("theme", started.getStringExtra("invoke_type"));
        assertEquals(main.getPackageName(), started.getStringExtra("theme_pkg"));
    }

    @Test
    public void lockScreenVersionRule() {
        // versionCode % 1000 must reach theme.xml's lockscreenVersion (10), and the provider must answer.
        DeviceSetup.LockScreenProvider provider = DeviceSetup.lockScreen(2009, null);
        // 2009 % 1000 = 9 is below 10 and fails; 1010 % 1000 = 10 is just enough.
        assertFalse(ThemeAppUtils.isLockscreenVersionSupported());
        DeviceSetup.lockScreen(1010, null);
        assertTrue(ThemeAppUtils.isLockscreenVersionSupported());
        ThemeMain main = open();
        assertEquals("Use", text(main, R.id.theme_pb_text));
        // Registering null for the provider's authority leaves the query unanswered, so the check
        // fails even though the version fits.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerProviderInternal("com.zenvivel.flashlockscreen", null);
        assertFalse(ThemeAppUtils.isLockscreenVersionSupported());
    }

    @Test
    public void installOpensInstallerForDownloadedApk() throws Exception {
        File apk = new File(ThemeConstants.apkPath);
        apk.getParentFile().mkdirs();
        // The APK named by the lockscreen.apk system property, copied to the download path, is
        // valid, so the button offers Install.
        Files.copy(Paths.get(System.getProperty("lockscreen.apk")), apk.toPath());
        ThemeMain main = open();
        assertEquals("Install", text(main, R.id.theme_pb_text));
        click(main, R.id.theme_pb_container);
        // Install opens the package installer through a VIEW intent on a file Uri with the APK
        // MIME type.
        Intent installer = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void validApkRule() throws Exception {
        File apk = new File(ThemeConstants.apkPath);
        apk.getParentFile().mkdirs();
        // Both a missing file and one that does not parse as an APK fail the check, and the button
        // falls back to Download.
        assertFalse(ThemeAppUtils.isValidApk(apk.getPath()));
        Files.write(apk.toPath(), "not an apk".getBytes());
        assertFalse(ThemeAppUtils.isValidApk(apk.getPath()));
        assertEquals("Download", text(open(), R.id.theme_pb_text));
    }

    @Test
    public void downloadOutsideChinaOpensStorePageFromServer() throws Exception {
        // The device is not in the China region by default, so the download asks the server with
        // publishType=googleplay, gets the lock screen package back and opens its store page;
        // network(true) gives the activity a connection.
        ThemeServer.start();
        DeviceSetup.network(true);
        ThemeMain main = open();
        click(main, R.id.theme_pb_container);
        Intent store = awaitStartedActivity();
        assertNotNull(store);
        assertEquals("https://play.google.com/store/apps/details?id=com.zenvivel.flashlockscreen",
                store.getDataString());
        // Once the store page has opened, the cancel button is hidden again.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.theme_bt_cancel).getVisibility());

        // a server answer other than 200 leaves the client's connection free for the next click
        ThemeStatusRequest.sendRequest("http://theme.example:16070/getLockScreen?publishType=none");
        // The pause gives the publishType=none request, which the server answers with 404, time to
        // finish before the second click.
        Thread.sleep(1000);
        click(main, R.id.theme_pb_container);
        assertNotNull(awaitStartedActivity());
    }

    /** The next activity started within 10 s, else null. */
    private static Intent awaitStartedActivity() throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(100);
            started = app().getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void themeInUseShowsUsedState() {
        // 1012 % 1000 = 12 is supported, and this package as the second argument marks this theme
        // as in use, so the button reads Used and the used mark shows.
        DeviceSetup.lockScreen(1012, RuntimeEnvironment.getApplication().getPackageName());
        ThemeMain main = open();
        assertEquals("Used", text(main, R.id.theme_pb_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.used_img).getVisibility());
        click(main, R.id.theme_pb_container);
        // In the Used state a click starts neither a service nor an activity.
        assertNull(app().getNextStartedService());
        assertNull(app().getNextStartedActivity());
    }

    @Test
    public void titleIconOpensThemeCenter() {
        ThemeMain main = open();
        click(main, R.id.theme_title_icon);
        assertEquals(ThemeCenter.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
    }
}
