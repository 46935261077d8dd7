/*
 * Robolectric tests of ThemeCenter, the activity that shows the theme list in a WebView and
 * answers the page through a JavaScript interface. Before each test the shared
 * ThemeWebViewController flags are reset, ThemeServer is started, the network is turned on, and
 * the activity is opened with its bridge object kept as page. The tests call that bridge as the
 * page would, then read back what the WebView loaded, which activity or service started, and any
 * dialogs, toasts and files. runUntil pumps the main looper step by step so background downloads
 * can post their results.
 */
package com.elbelix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydemex.flashlockscreen.theme.sexygirlyoga.R;
import com.elbelix.DeviceSetup;
import com.elbelix.utils.DownloadManager;
import com.zenvivel.app.StoragePaths;
import com.zenvivel.files.FileConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import themeserver.ThemeServer;

@RunWith(RobolectricTestRunner.class)
public class ThemeCenterTest {
    private static final String LIST_URL = "http://theme-server.example:16070/themes";

    private ThemeServer server;
    private ThemeCenter center;
    private WebView web;
    private ThemeCenterInterface page;

    @Before
    public void open() throws Exception {
        // The controller is a shared singleton, so flags left by an earlier test would carry into
        // this one.
        ThemeWebViewController.getInstance().isChildOpen = false;
        ThemeWebViewController.getInstance().isDownloading = false;
        server = ThemeServer.start();
        DeviceSetup.network(true);
        center = Robolectric.buildActivity(ThemeCenter.class).setup().get();
        web = center.findViewById(R.id.theme_webview);
        // The object registered under android_theme_itfc. The tests call its methods directly
        // instead of through page script.
        page = (ThemeCenterInterface) shadowOf(web).getJavascriptInterface("android_theme_itfc");
    }

    /** Runs main-thread tasks one by one until done, returning each new URL the list page loaded. */
    private List<String> runUntil(BooleanSupplier done) throws InterruptedException {
        // Each distinct URL in order, so progress calls between the start and the end of a
        // download can be checked.
        List<String> loaded = new ArrayList<String>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs one task per round and sleeps 10 ms when the looper is idle, so other threads have
        // time to post. It stops after 1000 rounds even if done never becomes true.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
            String url = shadowOf(web).getLastLoadedUrl();
            // A URL is added only when it differs from the last one, so repeated reads of an
            // unchanged page give one entry.
            if (loaded.isEmpty() || !loaded.get(loaded.size() - 1).equals(url)) {
                loaded.add(url);
            }
        }
        return loaded;
    }

    private String serveTheme(String name) throws Exception {
        // 20000 zero bytes are enough for progress to be seen mid-download, and the imported size
        // is checked against this number.
        Files.write(new File(server.themesDir, name).toPath(), new byte[20000]);
        return LIST_URL + "/" + name;
    }

    @Test
    public void loadsThemeListAndBackCloses() {
        // Without a SIM country the simCIso parameter is empty and the market is googleplay.
        assertEquals(LIST_URL + "?simCIso=&localC=US&market=googleplay", shadowOf(web).getLastLoadedUrl());
        // The activity itself is registered as errorPage, so the bundled error page can call back
        // into it.
        assertTrue(shadowOf(web).getJavascriptInterface("errorPage") == center);
        center.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back on the list page finishes the activity. The title's back button does the same on a
        // second instance.
        assertTrue(center.isFinishing());

        ThemeCenter other = Robolectric.buildActivity(ThemeCenter.class).setup().get();
        other.findViewById(R.id.theme_title_back).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void initJsonDescribesDeviceAndHeldThemes() throws Exception {
        String pkg = center.getPackageName();
        new File(FileConfig.rootDir + pkg + ".iDoD").createNewFile();
        new File(FileConfig.rootDir + "com.other.theme.iDoZ").createNewFile();
        // Three files are created, but packageNames holds only two names, one of them this app's
        // own package.
        new File(FileConfig.rootDir + "notes").createNewFile();
        JSONObject json = JSON.parseObject(page.getInitJson());
        assertEquals(2, json.getJSONArray("packageNames").size());
        assertTrue(json.getJSONArray("packageNames").contains(pkg));
        // With no lock screen app installed, the used theme is reported as default.
        assertEquals("default", json.getString("usedTheme"));
        assertEquals("480p", json.getString("screenSize"));
        assertEquals("en", json.getString("deviceLang"));
        assertEquals("googleplay", json.getString("market"));
        assertEquals("320", json.getString("screenDP"));
        assertEquals(1, json.getIntValue("versionCode"));

        // Once the lock screen provider exists, usedTheme is taken from its answer.
        DeviceSetup.lockScreen(1012, "com.other.theme");
        assertEquals("com.other.theme", JSON.parseObject(page.getInitJson()).getString("usedTheme"));
    }

    @Test
    public void dlByWebDownloadsThemeAndImportsIt() throws Exception {
        String url = serveTheme("com.other.theme.apk");
        File imported = new File(FileConfig.rootDir + "com.other.theme.iDoZ");
        page.dlByWeb(url, "/themes", "com.other.theme", "7", "theme");
        // Collects every URL sent to the page until the final statDownload call, so the
        // setProgress call at 100 can be found among them.
        List<String> loaded = runUntil(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:statDownload"));
        assertTrue(loaded.toString(), loaded.contains("javascript:setProgress('7',100,'theme')"));
        assertEquals("javascript:statDownload('7','theme')", shadowOf(web).getLastLoadedUrl());
        // The downloaded APK is imported into the root folder under the .iDoZ suffix with all
        // 20000 bytes, and the copy in the download folder is removed.
        assertEquals(20000, imported.length());
        assertFalse(new File(StoragePaths.downloadDir + "com.other.theme.apk").exists());
        // The controller's downloading flag is cleared once the download ends.
        assertFalse(ThemeWebViewController.getInstance().isDownloading);

        // an empty theme file: the total is 0, the progress stays 0
        Files.write(new File(server.themesDir, "com.empty.theme.apk").toPath(), new byte[0]);
        page.dlByWeb(LIST_URL + "/com.empty.theme.apk", "/themes", "com.empty.theme", "6", "theme");
        // The wait must match statDownload for id 6 exactly: the earlier download left
        // statDownload for id 7 as the last URL, so a prefix check would stop at once.
        loaded = runUntil(() -> shadowOf(web).getLastLoadedUrl().equals("javascript:statDownload('6','theme')"));
        // A zero-byte file reports progress 0 instead of failing on a total of 0.
        assertTrue(loaded.toString(), loaded.contains("javascript:setProgress('6',0,'theme')"));

        // A file the server does not have ends in the Download failed toast.
        page.dlByWeb(LIST_URL + "/missing.apk", "/themes", "com.missing", "8", "theme");
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelDlStopsDownloadAndGivesLastProgress() throws Exception {
        // Cancelling a download that is not running returns -1.
        assertEquals(-1, page.CancelDL(LIST_URL + "/none.apk", "1", "theme", "com.none"));
        String url = serveTheme("com.cancel.theme.apk");
        page.dlByWeb(url, "/themes", "com.cancel.theme", "9", "theme");
        // Progress is keyed by type and package joined with an underscore, here
        // theme_com.cancel.theme.
        runUntil(() -> DownloadManager.mDLProgressMap.containsKey("theme_com.cancel.theme"));
        int progress = DownloadManager.mDLProgressMap.get("theme_com.cancel.theme");
        assertTrue(progress > 0);
        // CancelDL returns the last recorded progress of the download it stops.
        assertEquals(progress, page.CancelDL(url, "9", "theme", "com.cancel.theme"));
        // Waits for the download to see the cancel and clear the flag, then checks that nothing
        // was imported and no download is still registered.
        runUntil(() -> !ThemeWebViewController.getInstance().isDownloading);
        assertFalse(new File(FileConfig.rootDir + "com.cancel.theme.iDoZ").exists());
        assertTrue(DownloadManager.mMap.isEmpty());
    }

    @Test
    public void useAppliesThemeWhenLockScreenIsReady() {
        // Version 1012 with no reported theme counts as a lock screen ready to apply themes.
        DeviceSetup.lockScreen(1012, null);
        page.use("theme", "com.other.theme", "7");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Applying starts the lock screen's BootInvoker service, naming the theme's package in the
        // theme_pkg extra.
        assertEquals("com.zenvivel.fls.BootInvoker", started.getComponent().getClassName());
        assertEquals("com.other.theme", started.getStringExtra("theme_pkg"));
    }

    @Test
    public void useWithoutLockScreenOffersInstall() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With no lock screen app installed, use shows a dialog asking to activate it instead of
        // applying the theme.
        page.use("theme", "com.other.theme", "7");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.theme_active_lockscreen), shadowOf(dialog).getMessage());
        // OK with nothing downloaded, outside China: the server names the store page of the lock screen
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The store link comes from the server over the network, so the looper is pumped until an
        // activity starts.
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("https://play.google.com/store/apps/details?id=com.zenvivel.flashlockscreen",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // OK with a valid APK downloaded: installed at once
        File apk = new File(StoragePaths.downloadDir + File.separator + "flashlockscreen.apk");
        // The lockscreen.apk system property names a valid APK file given to the test run.
        Files.copy(Paths.get(System.getProperty("lockscreen.apk")), apk.toPath());
        page.use("theme", "com.other.theme", "7");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A valid downloaded APK skips the store and opens the package installer on that file.
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Uri.fromFile(apk), installer.getData());
    }

    @Test
    public void useWithOldLockScreenOffersUpdateAndDropsStaleApk() throws Exception {
        // 1005 is treated as too old: use offers an update, deletes the earlier downloaded APK and
        // starts no service.
        DeviceSetup.lockScreen(1005, null);
        File apk = new File(StoragePaths.downloadDir + File.separator + "flashlockscreen.apk");
        Files.copy(Paths.get(System.getProperty("lockscreen.apk")), apk.toPath());
        page.use("theme", "com.other.theme", "7");
        assertEquals(center.getString(R.string.theme_update_lockscreen),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(apk.exists());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void openGooglePlayAndSetTitle() {
        page.openGooglePlay("com.other.theme");
        // The Play Store link is built from the package name alone.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.other.theme"),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        page.setTitle("Spring");
        // setTitle takes effect only after the main looper runs, so the title is set on the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Spring", ((TextView) center.findViewById(R.id.theme_title_text)).getText().toString());
    }

    @Test
    public void detailPageOpensAsChildAndCloses() {
        ViewGroup root = center.findViewById(R.id.root);
        int children = root.getChildCount();
        // Simulates the page opening a new window: the chrome client must put a WebView into the
        // transport, and the test then starts a page load in it.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, msg);
        WebView popup = transport.getWebView();
        String detail = LIST_URL + "/detail?id=7";
        shadowOf(popup).getWebViewClient().onPageStarted(popup, detail, null);

        // The popup adds one child to the root layout, loading the detail URL, and reload now
        // returns that child's URL.
        assertEquals(children + 1, root.getChildCount());
        WebView child = (WebView) root.getChildAt(children);
        assertEquals(detail, shadowOf(child).getLastLoadedUrl());
        assertEquals(detail, center.reload());

        // Back with a child open asks the child page to close itself instead of finishing the
        // activity.
        center.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:window.close()", shadowOf(child).getLastLoadedUrl());
        // Only the close-window callback removes the child. Reload then falls back to the list URL
        // and the activity stays open.
        shadowOf(child).getWebChromeClient().onCloseWindow(child);
        assertEquals(children, root.getChildCount());
        assertEquals(LIST_URL, center.reload());
        assertFalse(center.isFinishing());
    }

    @Test
    public void onlyThemeServerLinksLoadInTheView() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Links to the list server load in the view itself. Any other link is handed to an outside
        // activity. Both cases report the URL as handled.
        assertTrue(client.shouldOverrideUrlLoading(web, center.reload()));
        assertEquals(LIST_URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/page"));
        assertEquals(LIST_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals("http://other.example/page",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // The list view is not allowed to read local files.
        assertFalse(web.getSettings().getAllowFileAccess());
    }

    @Test
    public void loadErrorShowsErrorPage() {
        // A load error switches the view to the bundled error page, passing the device language.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", LIST_URL);
        assertEquals("file:///android_asset/errorPage.html?deviceLang=en", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void focusUpdatesButtonWhenUsedThemeChanged() {
        DeviceSetup.lockScreen(1012, "com.now.used");
        // The controller remembers which theme was last asked to be used. On focus, the lock
        // screen reports a different theme, so the page's button for that id is set back to use.
        ThemeWebViewController.getInstance().mThemeUsePkg = "com.other.theme";
        ThemeWebViewController.getInstance().mThemeUseId = "7";
        center.onWindowFocusChanged(true);
        assertEquals("javascript:setButton('7','use','theme')", shadowOf(web).getLastLoadedUrl());
    }
}
