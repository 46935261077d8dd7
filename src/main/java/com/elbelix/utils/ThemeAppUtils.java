/*
 * Reads the theme descriptor theme.xml from assets into a cached ThemeBean and builds the info
 * JSON and download URL for the theme server. It also shows the install or update dialog, and
 * passes APKs, theme choices and store pages to other apps through intents. The lockscreen app is
 * reached by its package name and its content provider, whose getType() results carry the used
 * theme and a version marker. The dialog's download path goes through DownloadManager to
 * ThemeConstants.apkPath. The file is installed when it parses as a package and deleted otherwise.
 */
package com.elbelix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cydemex.flashlockscreen.theme.sexygirlyoga.R;
import com.zenvivel.app.StoragePaths;
import com.zenvivel.device.AppContext;
import com.zenvivel.device.DisplayUtils;
import com.zenvivel.files.FileConfig;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.elbelix.base.BaseRequestCallBack;
import com.elbelix.bean.ThemeBean;
import com.elbelix.common.ThemeConstants;
import com.elbelix.common.ThemeEvents;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public final class ThemeAppUtils {

	/**
	 * Set by the first successful loadThemeBean() and null until then.
	 */
	public static ThemeBean cachedThemeBean;

	/**
	 * Asks the system installer to open the file. FLAG_ACTIVITY_NEW_TASK lets this start from a
	 * non-activity context such as the application context.
	 */
	public static void installApk(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)),
				"application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * @return true - 有效的apk file，否则false
	 */
	public static boolean isValidApk(String apkFile) {
		// An APK counts as valid when the file exists and the package manager can read its archive
		// info with a package name. A corrupt or partial download yields null info and false.
		File apkFileObject = new File(apkFile);
		if (!apkFileObject.exists()) {
			return false;
		}
		String packageName = null;

		PackageManager pm = AppContext.getContext().getPackageManager();
		PackageInfo info = null;

		if (new File(apkFile).exists()) {
			info = pm.getPackageArchiveInfo(apkFile,
					PackageManager.GET_ACTIVITIES);
		}

		if (info != null) {
			packageName = info.packageName;
		}
		if (packageName != null) {
			return true;
		}
		return false;
	}

	/**
	 * Any lookup failure, such as NameNotFoundException for a missing package, reports the package
	 * as not installed.
	 */
	public static boolean isPackageInstalled(String pkgName) {
		PackageManager pm = AppContext.getContext().getPackageManager();
		try {
			pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns -1 when the package is not installed or the lookup fails.
	 */
	private static int getInstalledVersionCode(String pkgName) {
		PackageManager pm = AppContext.getContext().getPackageManager();
		int versionCode = -1;
		try {
			PackageInfo info = pm.getPackageInfo(pkgName,
					PackageManager.GET_ACTIVITIES);
			versionCode = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	/**
	 * Plain concatenation: package "a.b" gives downloadDir + "a.b.apk", so downloadDir must end
	 * with a separator.
	 */
	public static String getThemeApkPath(String themePkgName) {
		return StoragePaths.downloadDir + themePkgName
				+ ".apk";
	}

	/**
	 * 构建信息 json
	 */
	public static String buildInfoJson(Context context) {
		// Builds the JSON that describes the device for the theme server. It holds installed theme
		// names, the used theme, an empty wallpaper list, the screen class, language, market,
		// width in dp and this app's version code.
		boolean isChina = RegionUtils.isChinaRegion(AppContext.getContext());
		String market = isChina ? "china" : DownloadManager.GOOGLEPLAY;

		// 读取锁屏盘 provider usedtheme
		Uri uri_used_theme = Uri
				.parse("content://com.zenvivel.flashlockscreen/used_theme");
		// The lockscreen provider returns the used theme name as the MIME type of this URI. A null
		// or "" value becomes "default" below.
		String usedTheme = AppContext.getContext().getContentResolver()
				.getType(uri_used_theme);
		JSONObject packageNamesJson = new JSONObject();
		JSONArray packageNamesArray = new JSONArray();
		List<String> packageNamesList = new ArrayList<String>();

		File themeDirs = new File(
				FileConfig.rootDir);
		if (!themeDirs.exists()) {
			packageNamesArray = new JSONArray();
		} else {
			// 收集目录中文件的名称（不含扩展名）
			File[] themeFiles = themeDirs.listFiles();
			// Collects each base name once: "a.zip" and "a.apk" both give "a", and "x.y.apk" gives
			// "x.y". Directories and names without a dot are skipped.
			for (File file : themeFiles) {
				if (!file.isDirectory() && file.getName().lastIndexOf(".") != -1
						&& !packageNamesList.contains(file.getName().subSequence(
								0, file.getName().lastIndexOf(".")))) {
					packageNamesList.add((String) file.getName().subSequence(0,
							file.getName().lastIndexOf(".")));
				}
			}
			// The list is round-tripped through JSON text to get a fastjson JSONArray.
			packageNamesArray = JSON.parseArray(JSON
					.toJSONString(packageNamesList));
			if (packageNamesArray == null) {
				packageNamesArray = new JSONArray();
			}
		}
		packageNamesJson.put("packageNames", packageNamesArray);

		// 添加usedTheme
		if (usedTheme == null) {
			packageNamesJson.put("usedTheme", "default");
		} else {
			usedTheme = usedTheme.equals("") ? "default" : usedTheme;
			packageNamesJson.put("usedTheme", usedTheme);
		}

		// 壁纸列表为空
		JSONArray wallArray = new JSONArray();

		packageNamesJson.put("wallpapers", wallArray);
		packageNamesJson.put("usedWallpaper", "default");

		// 其他信息
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		// Buckets by pixel width: 480 gives "480p", 720 gives "720p" and 1080 gives "1080p".
		// Widths of exactly 500 and 740 still fall in the lower bucket.
		String screenType = (screenWidth <= 500) ? "480p" : ((screenWidth <= 740) ? "720p"
				: "1080p");
		packageNamesJson.put("screenSize", screenType);
		String language = AppContext.getContext().getResources().getConfiguration().locale
				.getLanguage();
		// Any language other than Chinese is reported as "en".
		language = language.equals("zh") ? "zh" : "en";
		packageNamesJson.put("deviceLang", language);
		packageNamesJson.put("market", market);
		packageNamesJson.put("screenDP",
				DisplayUtils.pxToDp(DisplayUtils.getScreenWidth())
						+ "");
		packageNamesJson
				.put("versionCode", ThemeAppUtils.getAppVersionCode());
		return packageNamesJson.toJSONString();
	}

	/**
	 * Reads this app's own versionCode, or -1 if the package manager cannot find it.
	 */
	private static int getAppVersionCode() {
		PackageManager pm = AppContext.getContext().getPackageManager();
		try {
			return pm.getPackageInfo(AppContext.getContext().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * showInfo "install" or "update" picks the message, and any other value shows the dialog
	 * without one. OK installs the local APK at ThemeConstants.apkPath when localInstall is true.
	 * Otherwise it logs an analytics event and downloads to that path. Either way the dialog then
	 * closes.
	 */
	public static void showActionDialog(String showInfo,
			final boolean localInstall, Activity activity) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(AppContext.getContext().getString(R.string.theme_dialog_title));
		if ("install".equals(showInfo)) {
			dialog.setMessage(AppContext.getContext().getString(R.string.theme_active_lockscreen));
		} else if ("update".equals(showInfo)) {
			dialog.setMessage(AppContext.getContext().getString(R.string.theme_update_lockscreen));
		}

		dialog.setPositiveButton(AppContext.getContext().getString(R.string.theme_dialog_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {

						try {
							if (localInstall) {
								try {
									ThemeAppUtils.installApk(
											AppContext.getContext(), ThemeConstants.apkPath);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								MobclickAgent.onEvent(AppContext.getContext(), ThemeEvents.clickDialogEvent,
										AppContext.getContext().getPackageName());
								// 下载
								DownloadManager downloadManager = DownloadManager.getInstance();
								ThemeAppUtils.loadThemeBean();
								String downloadUrl = ThemeAppUtils.buildDownloadUrl();
								ThemeAppUtils.loadThemeBean();
								// The target is the fixed ThemeConstants.apkPath, which onSuccess
								// later validates and installs.
								downloadManager.download(
										downloadUrl,
										ThemeConstants.apkPath,
										true,
										false,
										new BaseRequestCallBack(ThemeAppUtils
												.buildDownloadUrl()) {

											@Override
											public void onStart() {
												super.onStart();
												ThemeEvents.reportAppStart();
											}

											@Override
											public void onSuccess(
													ResponseInfo<File> responseInfo) {
												super.onSuccess(responseInfo);
												ThemeEvents.reportAppFinish();
												if (ThemeAppUtils
														.isValidApk(ThemeConstants.apkPath)) {
													try {
														ThemeAppUtils
																.installApk(
																		AppContext.getContext(),
																		ThemeConstants.apkPath);
														// Returning here keeps the APK for the installer. It
														// is deleted only when it is invalid or when
														// starting the installer throws.
														return;
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
												AssetFileUtils
														.deleteFile(ThemeConstants.apkPath);
											}

											@Override
											public void onFailure(
													HttpException error, String msg) {
												super.onFailure(error, msg);
												ThemeEvents.reportFailure();
											}
										});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						dialogInterface.dismiss();
					}
				});

		dialog.setNegativeButton(AppContext.getContext().getString(R.string.theme_dialog_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Builds the lockscreen query URL with publishType set to googleplay or china and packageName
	 * set to this app's package, both URL-encoded. With googleplay, DownloadManager.download()
	 * passes it to ThemeStatusRequest instead of downloading a file.
	 */
	public static String buildDownloadUrl() {
		String region = "china";
		boolean isChina = RegionUtils.isChinaRegion(AppContext.getContext());

		if (isChina) {
			region = "china";
		} else {
			region = "googleplay";
		}

		String packageName = AppContext.getContext().getPackageName();
		try {
			region = URLEncoder.encode(region, "utf-8");
			packageName = URLEncoder.encode(packageName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "http://theme.example:16070/getLockScreen?" + "publishType="
				+ region + "&packageName=" + packageName;
	}

	/**
	 * Parses theme.xml from assets once, using the XStream annotations on ThemeBean, and flattens
	 * it with convert() before caching. On any failure the cache stays null, null is returned, and
	 * the next call tries again.
	 */
	public static ThemeBean loadThemeBean() {
		if (cachedThemeBean == null) {
			try {
				AssetManager am = AppContext.getContext().getAssets();
				InputStream is = am.open("theme.xml");
				XStream xstream = new XStream(new DomDriver());
				xstream.processAnnotations(ThemeBean.class);
				ThemeBean themeBean;
				try {
					themeBean = (ThemeBean) xstream.fromXML(is);
				} finally {
					// Closed in finally so a parse error does not leave the asset stream open.
					is.close();
				}
				themeBean.convert();
				cachedThemeBean = themeBean;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cachedThemeBean;
	}

	/**
	 * Starts a named service in the lockscreen app with invoke_type "theme" and the theme package.
	 * Failures, such as the app being absent, are only printed.
	 */
	public static void applyTheme(String themePkgName) {
		try {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.zenvivel.flashlockscreen",
					"com.zenvivel.fls.BootInvoker"));
			intent.setAction(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("invoke_type", "theme");
			intent.putExtra("theme_pkg", themePkgName);
			AppContext.getContext().startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * @return true 锁屏盘版本不小于主题支持版本
	 */
	public static boolean isLockscreenVersionSupported() {
		// Supported only when the lockscreen provider returns a non-null version type and the
		// installed lockscreen versionCode modulo 1000 is at least the theme's lockscreenVersion.
		// For example, 2035 gives 35, which passes a required "30". Without a loaded ThemeBean the
		// answer is false.
		Uri uri = Uri.parse("content://com.zenvivel.flashlockscreen/version");
		String sVersion = AppContext.getContext().getContentResolver().getType(uri);
		int versionCode = getInstalledVersionCode("com.zenvivel.flashlockscreen");
		versionCode %= 1000;

		ThemeBean themeBean = loadThemeBean();
		if (themeBean == null) {
			return false;
		}
		int supportVersion = Integer
				.parseInt(themeBean.mVersions.get("lockscreenVersion"));
		return sVersion != null && versionCode >= supportVersion;
	}

	/**
	 * Prefers a Play Store app activity for the market URI. When none resolves, the same details
	 * page opens over https in whatever app handles it.
	 */
	public static void openMarketPage(String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + packageName));

		PackageManager pm = AppContext.getContext().getPackageManager();
		List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
		boolean hasMatch = false;
		for (ResolveInfo info : infos) {
			if (info.activityInfo.applicationInfo.packageName
					.equals("com.android.vending")) {
				ActivityInfo ai = info.activityInfo;
				ComponentName cn = new ComponentName(
						info.activityInfo.applicationInfo.packageName, ai.name);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.setComponent(cn);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppContext.getContext().startActivity(intent);
				hasMatch = true;
				break;
			}
		}
		if (!hasMatch) {
			Intent browser = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="
							+ packageName));
			browser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppContext.getContext().startActivity(browser);
		}
	}

	/**
	 * Removes the downloaded APK at ThemeConstants.apkPath if it is a regular file, and does
	 * nothing otherwise.
	 */
	public static void deleteDownloadedApk() {
		File apkFile = new File(ThemeConstants.apkPath);
		if (apkFile.exists() && apkFile.isFile())
			apkFile.delete();
	}
}
