package com.zenvivel.app;

import android.app.Application;
import android.os.Debug;
import android.os.Environment;

import com.zenvivel.device.AppContext;
import com.zenvivel.device.ProcessUtils;
import com.zenvivel.device.StorageUtils;
import com.zenvivel.device.ThreadChecks;
import com.zenvivel.files.FileConfig;
import com.zenvivel.log.DebugLog;
import com.zenvivel.log.StartupLog;
import com.zenvivel.prefs.BigPrefs;
import com.zenvivel.prefs.SharedPrefs;
import com.zenvivel.thread.TaskRunner;

import java.io.File;

public final class AppBootstrap {

	/**
	 * Helper method allows us to start the whole bootstrap process
	 * 
	 * @param config
	 */
	public static void initialize(InitConfig config) {
		// Must run on the UI thread; the whole sequence writes shared static state.
		ThreadChecks.ensureUiThread();

		app = config.application;

		// logging setup

		// Sets the debug level for logging.
		DebugLog.level = config.fullLogging ? -1 : 2;

		// logging prefix
		DebugLog.logTagPrefix = config.logTagPrefix;

		// make this available locally
		boolean debugEnabled = config.debugEnabled;

		// AppContext is set up before anything below that reads the context or process name.
		AppContext.init(config.application, config.appName, config.processName);

		// device related info
		RuntimeInfo.processorCount = Runtime.getRuntime().availableProcessors();
		RuntimeInfo.processName = ProcessUtils.getProcessName();

		// start the background task runner
		TaskRunner.start();

		// File logging and the crash handler start after the task runner, and before prefs open so
		// their failures are recorded.
		DebugLog.setFileLogging(config.fileLogging, true);
		DebugLog.installCrashHandler();

		SharedPrefs.openPrefs();

		BigPrefs.openBigPrefs();

		// check if we should enable profiling
		if (debugEnabled) {
			String state = Environment.getExternalStorageState();
			// Tracing needs external storage that is mounted writable; a read-only mount fails the
			// second check.
			boolean write = Environment.MEDIA_MOUNTED.equals(state);
			write = write && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

			// now if we should enable it -- only on main process and only on
			// debug build
			if (write) {
				// Only the process whose name matches the configured one traces, so other
				// processes of the app do not overwrite the trace file.
				if (config.processName.equals(ProcessUtils.getProcessName())) {
					Debug.startMethodTracing(ProcessUtils.getSafeProcessName(), config.traceBufferSize);
					// stop tracing after the configured delay
					TaskRunner.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Runs on the task runner after profilingDelayMs, ending the trace
							// started above.
							Debug.stopMethodTracing();
						}
					}, config.profilingDelayMs);
				}
			}
		}

		// log that we are starting up
		if (debugEnabled) {
			StartupLog.log("Common Library starting.");
		}

		// System delegates are initialized before they are started.
		AppContext.initSystemDelegates();
		AppContext.startSystemDelegates();

		// print basic information
		DebugLog.info("application [" + config.appName + "] created");

		// NOTE: once we get here, we are done with basic initialization
		if (debugEnabled) {
			StartupLog.log("Common Library started.");
		}

		// 优先存在外设的sd卡中
		
		long availableStorageKb = StorageUtils.getAvailableStorageKb();
		// -1 means no usable external storage; then files go under the app's private files
		// directory.
		if (availableStorageKb != -1) {
			// 有外设的sd卡，存在外设的sd卡中
			StoragePaths.rootDir = Environment.getExternalStorageDirectory() + File.separator + "iDoLockscreen";
			FileConfig.rootDir = StoragePaths.rootDir + File.separator + "themeZip/";
		} else if (StorageUtils.getAvailableStorageKb() != -1) {
			StoragePaths.rootDir = AppContext.getContext().getFilesDir().getPath() + File.separator + "iDoLockscreen";
			// 存在内存中
		} else {
			StoragePaths.rootDir = AppContext.getContext().getFilesDir().getPath() + File.separator + "iDoLockscreen";
		}

		// Every subdirectory derives from rootDir, so rootDir must be chosen first.
		StoragePaths.downloadDir = StoragePaths.rootDir + File.separator + "download/";
		StoragePaths.tempDir = StoragePaths.rootDir + File.separator + "temp/";
		StoragePaths.imageDir = StoragePaths.rootDir + File.separator + "image/";
		StoragePaths.dataDir = StoragePaths.rootDir + File.separator + "data/";
		// Set again here so the internal-storage branches also get a theme directory.
		FileConfig.rootDir = StoragePaths.rootDir + File.separator + "themeZip/";

		// 创建存储父路径文件夹
		File dir = new File(StoragePaths.rootDir);
		// mkdirs also creates missing parents; its result is not checked, so a failure goes
		// unnoticed here.
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// 创建下载子路径文件夹
		dir = new File(StoragePaths.downloadDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// 创建临时文件子路径文件夹
		dir = new File(StoragePaths.tempDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// 创建图片存储子路径文件夹
		dir = new File(StoragePaths.imageDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// 创建数据存储子路径文件夹
		dir = new File(StoragePaths.dataDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// 创建下载主题存储子路径文件夹
		dir = new File(FileConfig.rootDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	public static Application app;
}
