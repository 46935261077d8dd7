/*
 * ThemeMain is an Activity that shows one theme's preview images, title and description, along
 * with a single progress button that moves through download, install, apply and in-use states.
 * onCreate binds the views and calls init. init starts a shared background HandlerThread that
 * packs the app's assets into a cached zip, loads the theme bean and sends launch analytics. Each
 * window focus change asks the lock-screen provider which theme is in use; flashStatus then sets
 * the hasDownload and hasInstall flags that onClick reads to choose what a tap does. A download
 * started from onClick reports back through downLoadCallBack, which drives the progress bar, the
 * cancel button and isDownloading.
 */
package com.elbelix.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydemex.flashlockscreen.theme.sexygirlyoga.R;
import com.zenvivel.app.StoragePaths;
import com.zenvivel.device.AppContext;
import com.zenvivel.device.DisplayUtils;
import com.zenvivel.device.FileUtils;
import com.zenvivel.device.NetworkUtils;
import com.zenvivel.files.CacheFiles;
import com.zenvivel.thread.TaskRunner;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.elbelix.bean.ThemeBean;
import com.elbelix.common.ThemeConstants;
import com.elbelix.common.ThemeEvents;
import com.elbelix.utils.AssetFileUtils;
import com.elbelix.utils.DownloadManager;
import com.elbelix.utils.RegionUtils;
import com.elbelix.utils.ThemeAppUtils;
import com.elbelix.common.AppPreferences;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class ThemeMain extends Activity implements View.OnClickListener{
    private LinearLayout mImgsContainer;
    private ProgressBar mpb;
    private TextView mPbText;
    private Button mCancelBtn;
    private FrameLayout mPbContainer;
    private View mLine;
    private ImageButton mThemeIcon;
    private TextView mDownLockScreen;
    private TextView mTitleTv;
    private TextView mThemeBrief;
    private TextView mBrief;
    private ViewGroup mRoot;
    private TextView mDlTips;
    private RelativeLayout mThemeTitle;
    private ImageView mThemeUseImg;
    /**
     * Read from preferences in init before the background analytics task clears that preference,
     * so the later download event can still report "first" as y.
     */
    private boolean isFirstLaunch;
    /**
     * Makes the single-click analytics event go out at most once per activity instance, while the
     * plain click event is sent on every download tap.
     */
    private boolean hasClicked;
    /**
     * onClick checks these flags in order: mThemeUsed, then hasInstall, then hasDownload.
     * onWindowFocusChanged and flashStatus set them, and onSuccess of the download callback also
     * sets hasDownload.
     */
    private boolean mThemeUsed;
    private boolean hasInstall;
    private boolean hasDownload;
    /**
     * Set true in the callback's onStart and false on success, cancel or failure. It blocks a
     * second download start and enables the cancel button's action.
     */
    private boolean isDownloading ;
    private ThemeBean mThemeBean;
    /**
     * Static, so the thread and its Handler are created once, by the first init that finds them
     * null, and later instances of the activity reuse them.
     */
    private static HandlerThread mThread;
    private static Handler mWorker;
    
    /**
     * Runs on mWorker. If the temporary assets folder is missing, it creates the folder and copies
     * the root asset listing into it; it then zips the folder tempDir plus package name under the
     * package name and deletes that folder. It is one static instance, so removeCallbacks can find
     * and drop a queued copy.
     */
    private static Runnable mCopyR = new Runnable() {

        @Override
        public final void run() {
            String pkgName = AppContext.getContext().getPackageName();
            String assetsTmpPath = StoragePaths.tempDir + pkgName + File.separator + "assets";
            Context ctx = AppContext.getContext();
            File assets = new File(assetsTmpPath);
            // When the folder already exists, the copy is skipped and whatever it holds is zipped
            // as it is. If listing the assets fails, the stack trace is printed and the zip still
            // runs.
            if(!assets.exists()){
                assets.mkdirs();
                AssetManager mgr = ctx.getAssets();
                String [] fileNames;
                try {
                    fileNames = mgr.list("");
                    AssetFileUtils.copyAssets(mgr, assetsTmpPath, fileNames);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }          
            // The zip must come before the delete, because the zip reads from the folder that the
            // next line removes.
            CacheFiles.zipFile(StoragePaths.tempDir + pkgName , pkgName );
            AssetFileUtils.deleteDirectory(StoragePaths.tempDir + pkgName);
        }
    };
    
    /**
     * Android creates activities through a public no-argument constructor.
     */
    public ThemeMain(){
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_main_layout);
        mImgsContainer = findViewById(R.id.theme_imgs_container);
        mpb = findViewById(R.id.theme_pb);
        mPbText = findViewById(R.id.theme_pb_text);
        mCancelBtn = findViewById(R.id.theme_bt_cancel);
        mPbContainer = findViewById(R.id.theme_pb_container);
        mThemeIcon = findViewById(R.id.theme_title_icon);
        mDownLockScreen = findViewById(R.id.theme_download_lockscreen);
        mTitleTv = findViewById(R.id.theme_title_text);
        mThemeBrief = findViewById(R.id.theme_brief_detail);
        mBrief = findViewById(R.id.theme_brief);
        mRoot = findViewById(R.id.root);
        // This uses the same id as mDownLockScreen, so both fields refer to the same view.
        mDlTips = findViewById(R.id.theme_download_lockscreen);
        mThemeTitle = findViewById(R.id.theme_title);
        mThemeUseImg = findViewById(R.id.used_img);
        mLine = findViewById(R.id.theme_line);
        // onClick tells these four views apart by their id.
        mCancelBtn.setOnClickListener(this);
        mPbContainer.setOnClickListener(this);
        mThemeIcon.setOnClickListener(this);
        mDownLockScreen.setOnClickListener(this);
        init();
    }
    
    /**
     * Order matters here. The first-launch flag is captured before the async task clears it. The
     * worker must exist before cancelFileCopy and doFileCopy use mWorker. The old cached file is
     * deleted before the new copy is posted.
     */
    private void init(){
        if(AppPreferences.getFirstLaunch()){
            isFirstLaunch = true;
        }
        if(mThread == null){
            mThread = new HandlerThread("theme_main_thread");
            mThread.start();
            mWorker = new Handler(mThread.getLooper());
        }
        // Drops any copy still queued, for example by an earlier instance, so that after the post
        // below only this one is pending.
        cancelFileCopy();
        String pathName = CacheFiles.findFile(getPackageName());
        if(!TextUtils.isEmpty(pathName)){
            FileUtils.deleteFile(new File(pathName));
        }
        doFileCopy();
        parseXml();
        // Runs off the UI thread. It sends a show event with country, language, package and y or n
        // for whether the lock-screen package is installed. On first launch it also clears the
        // flag and sends the launch and first-install events, so those two go out once.
        TaskRunner.executeAsync(new Runnable() {
            
            @Override
            public void run() {
                HashMap<String , String> hash = new HashMap<String , String >();
                hash.put("country", RegionUtils.getLocale().getCountry());
                hash.put("language", RegionUtils.getLocale().getLanguage());
                hash.put("pkg", AppContext.getContext().getPackageName());
                hash.put("installLS", ThemeAppUtils.isPackageInstalled("com.zenvivel.flashlockscreen")?"y":"n");
                MobclickAgent.onEvent(AppContext.getContext(), ThemeEvents.showEvent , hash);
                if(AppPreferences.getFirstLaunch()){
                    AppPreferences.setFirstLaunch(false);
                    MobclickAgent.onEvent(AppContext.getContext(), ThemeEvents.launchEvent , AppContext.getContext().getPackageName() );
                    HashMap<String , String> firstLaunch = new HashMap<String, String>();
                    firstLaunch.put("installLs", ThemeAppUtils.isPackageInstalled("com.zenvivel.flashlockscreen")?"y":"n");
                    firstLaunch.put("pkg", AppContext.getContext().getPackageName());
                    MobclickAgent.onEvent(AppContext.getContext(), ThemeEvents.firstInstallEvent , firstLaunch);
                }
            }
        });
    }
    
    /**
     * Handler.removeCallbacks only removes queued posts; a copy that is already running continues.
     */
    private void cancelFileCopy() {
        mWorker.removeCallbacks(mCopyR);
    }
    
    private void doFileCopy() {
        mWorker.post(mCopyR);
    }
    
    /**
     * Loads the theme bean, builds the previews, then picks the "cn" texts when the locale
     * language is "zh" and the "en" texts otherwise. Any exception ends the method and leaves the
     * remaining text views unchanged. With a null bean, displayPreViews still shows placeholders
     * before the text lookup throws and is caught.
     */
    private void parseXml(){
        try {
            mThemeBean = ThemeAppUtils.loadThemeBean();
            displayPreViews();
            mBrief.setText(getResources().getString(R.string.theme_brief));
            if(getResources().getConfiguration().locale.getLanguage().equals("zh")){
                mThemeBrief.setText(mThemeBean.themeDesc.get("cn"));
                mTitleTv.setText(mThemeBean.themeNames.get("cn"));
            }else{
                mThemeBrief.setText(mThemeBean.themeDesc.get("en"));
                mTitleTv.setText(mThemeBean.themeNames.get("en"));
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Does nothing while the theme is in use. If the lock screen is installed and supported, the
     * button shows "use", a leftover apk file is deleted and hasInstall is set. Otherwise, a valid
     * apk at apkPath gives "install" with hasDownload set. With neither, both flags are cleared
     * and the text reads "download" without changing the background.
     */
    private void flashStatus(){
        if(!mThemeUsed){
            if(isLockScreenOk()){
                mpb.setBackgroundResource(R.drawable.theme_detail_pb_use);
                mPbText.setText(getResources().getString(R.string.theme_use));
                File f = new File(ThemeConstants.apkPath);
                if(f.exists() && f.isFile()){
                    f.delete();
                }
                hasDownload = false;
                hasInstall = true;
            }else{
                if(ThemeAppUtils.isValidApk(ThemeConstants.apkPath)){
                    mpb.setBackgroundResource(R.drawable.theme_pb_bg);
                    mPbText.setText(getResources().getString(R.string.theme_intall));
                    hasInstall = false;
                    hasDownload = true;
                }else{
                    hasInstall = false;
                    hasDownload = false;
                    mPbText.setText(getResources().getString(R.string.theme_download));
                }
            }
        }
    }
    
    /**
     * Both conditions are required: the lock-screen package must be installed and its version must
     * pass isLockscreenVersionSupported.
     */
    private boolean isLockScreenOk(){
        return ThemeAppUtils.isPackageInstalled("com.zenvivel.flashlockscreen") && ThemeAppUtils.isLockscreenVersionSupported();
    }
    
    /**
     * With no bean or no previews, three placeholder images are added, with a 17dp right margin on
     * the first two only. Otherwise one image is added per preview asset path, with the margin on
     * every image but the last, so gaps fall only between images. The button area, line, tips and
     * title are shown in both cases.
     */
    private void displayPreViews(){
        mImgsContainer.removeAllViews();
        if(mThemeBean == null || mThemeBean.previews  == null || mThemeBean.previews.size() == 0){
            for(int i = 0 ; i < 3;i++){
                ImageView imgView = new ImageView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.theme_detail_img_width),
                        getResources().getDimensionPixelOffset(R.dimen.theme_detail_img_height));
                if(i != 2){
                    params.rightMargin = DisplayUtils.dpToPx(17);
                }
                imgView.setLayoutParams(params);
                imgView.setImageResource(R.drawable.theme_failure_img);
                imgView.setBackgroundResource(R.drawable.theme_failure_bg);
                mImgsContainer.addView(imgView);
            }
        }else{
            for(int i = 0 ;i < mThemeBean.previews.size();i++){
                ImageView imgView = new ImageView(this);
                
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.theme_detail_img_width),
                            getResources().getDimensionPixelOffset(R.dimen.theme_detail_img_height));
                if(i != mThemeBean.previews.size()-1){
                    params.rightMargin = DisplayUtils.dpToPx(17);
                }
                imgView.setLayoutParams(params);
                try {
                    
                    // Preview entries are asset paths. If opening or decoding throws an
                    // IOException, that image is not added to the row.
                    InputStream preview = getAssets().open(mThemeBean.previews.get(i));
                    imgView.setImageBitmap(BitmapFactory.decodeStream(preview));
                    preview.close();
                    imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                    mImgsContainer.addView(imgView);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }       
        mDlTips.setVisibility(View.VISIBLE);
        mPbContainer.setVisibility(View.VISIBLE);
        mLine.setVisibility(View.VISIBLE);
        mThemeTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on both gaining and losing focus, so the state refreshes after returning from the
     * installer or the lock-screen app. getType on the provider URI is read as the package of the
     * theme in use. It is compared with this package to set mThemeUsed before flashStatus, which
     * is skipped when the theme is in use.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        String usedTheme = getContentResolver().getType(Uri.parse("content://com.zenvivel.flashlockscreen/used_theme"));
        if( usedTheme!= null && !"".equals(usedTheme) && getPackageName().equals(usedTheme) ){
            mThemeUseImg.setVisibility(View.VISIBLE);
            mpb.setBackgroundResource(R.drawable.theme_pb_use_normal);
            mPbText.setText(getResources().getString(R.string.theme_used));
            mThemeUsed = true;
        }else{
            mThemeUseImg.setVisibility(View.GONE);
            mThemeUsed = false;
        }
        flashStatus();
    }

    @Override
    public void onClick(View v) {
        // For the button container when the theme is not in use, a tap applies the theme if
        // installed, installs the apk if downloaded, and otherwise starts a download unless one is
        // running. Analytics go out only when the network is available, but the download is
        // requested either way.
        if (v.getId() == R.id.theme_pb_container){
            if(!mThemeUsed){
                if(hasInstall){
                    ThemeEvents.reportThemeApply();
                    ThemeAppUtils.applyTheme(getPackageName());
                }else if(hasDownload){                 
                    ThemeAppUtils.installApk(getApplicationContext(), ThemeConstants.apkPath);
                }else{
                    if(!isDownloading){
                        if(NetworkUtils.isNetworkAvailable(AppContext.getContext())){
                            if(!hasClicked){
                                hasClicked = true;
                                MobclickAgent.onEvent(AppContext.getContext(), ThemeEvents.singleClickEvent , AppContext.getContext().getPackageName());
                            }
                            MobclickAgent.onEvent(AppContext.getContext(), ThemeEvents.clickEvent , AppContext.getContext().getPackageName());
                            HashMap<String, String> hash = new HashMap<String , String>();
                            hash.put("first", isFirstLaunch?"y":"n");
                            hash.put("pkg", AppContext.getContext().getPackageName());
                            MobclickAgent.onEvent(AppContext.getContext(), ThemeEvents.firstDownloadEvent , hash );
                        }
                        DownloadManager.getInstance().download(ThemeAppUtils.buildDownloadUrl(), ThemeConstants.apkPath, true, false, downLoadCallBack);
                        // The cancel button is shown only for a download URL without "googleplay"
                        // and with the network available.
                        if(ThemeAppUtils.buildDownloadUrl().contains("googleplay") == false
                                && NetworkUtils.isNetworkAvailable(AppContext.getContext())){
                            if(mCancelBtn.getVisibility() == View.INVISIBLE){
                                mCancelBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    
                }
            }
        }else if(v.getId() == R.id.theme_bt_cancel){
            // Acts only while downloading. The callback's onCancelled then resets isDownloading
            // and deletes the apk.
            if(isDownloading){
                DownloadManager.getInstance().cancel(ThemeAppUtils.buildDownloadUrl());
                if(mCancelBtn.getVisibility() == View.VISIBLE){
                    mCancelBtn.setVisibility(View.INVISIBLE);
                }
            }
        }else if(v.getId() == R.id.theme_title_icon){
            MobclickAgent.onEvent(AppContext.getContext(), ThemeEvents.themeCenterEvent , AppContext.getContext().getPackageName());
            this.startActivity(new Intent(this , ThemeCenter.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getPackageName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getPackageName());
        MobclickAgent.onPause(this);
    }


    /**
     * Built once per activity with the download URL, and the same instance is passed to every
     * download this activity starts.
     */
    RequestCallBack downLoadCallBack = new BaseRequestCallBack(ThemeAppUtils.buildDownloadUrl()) {

        @Override
        public void onSuccess(ResponseInfo<File> responseInfo) {
            ThemeEvents.reportAppFinish();
            super.onSuccess(responseInfo);
            isDownloading = false;
            hasDownload = true;
            mpb.setBackgroundResource(R.drawable.theme_pb_bg);
            ThemeAppUtils.installApk(getApplicationContext(), ThemeConstants.apkPath);
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            isDownloading = false;
            if(mCancelBtn.getVisibility() == View.VISIBLE){
                mCancelBtn.setVisibility(View.INVISIBLE);
            }
            mpb.setBackgroundResource(R.drawable.theme_pb_bg);
            MobclickAgent.onEvent(AppContext.getContext(), ThemeEvents.cancelEvent , AppContext.getContext().getPackageName());
            ThemeAppUtils.deleteDownloadedApk();
            
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            super.onFailure(error, msg);
            if(isDownloading){
                isDownloading = false;
            }
            if(mCancelBtn.getVisibility() == View.VISIBLE){
                mCancelBtn.setVisibility(View.INVISIBLE);
            }
            mpb.setBackgroundResource(R.drawable.theme_pb_bg);
            ThemeEvents.reportFailure();
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            // Gives a percentage, for example current 512 of total 2048 gives 25; 0 while the
            // total is not known.
            mpb.setProgress(total > 0 ? (int)(current*100/total) : 0);
            // Treats equal counts as finished and resets the bar to 0. Both zero, as in total 0
            // and current 0, also matches.
            if(current == total){
                mpb.setProgress(0);
                mpb.setBackgroundResource(R.drawable.theme_pb_bg);
                if(mCancelBtn.getVisibility() == View.VISIBLE){
                    mCancelBtn.setVisibility(View.INVISIBLE);
                }
            }
            super.onLoading(total, current, isUploading);
        }

        @Override
        public void onStart() {
            ThemeEvents.reportAppStart();
            super.onStart();
            isDownloading = true;
            setRate(20);
            super.onStart();
            mpb.setBackgroundResource(R.drawable.theme_dl_pb_bg);
        }
    
    };
}
