/*
 * Stores files under FileConfig.rootDir. Imported copies get the data suffix, zipped ones get the
 * archive suffix, and lookups try the data name first. Paths are joined by plain concatenation, so
 * rootDir must end with a separator.
 */
package com.zenvivel.files;

import com.dot.zipio.ZipIO;
import com.zenvivel.device.FileUtils;

import java.io.File;
import java.io.IOException;

public final class CacheFiles extends FileConfig{
	public static void zipFile(String fileName, String saveName) {
		if (!new File(rootDir).exists()) {
			new File(rootDir).mkdirs();
		}
		String saveNameString = rootDir + saveName + archiveSuffix;
		ZipIO.instance.doZip(saveNameString, fileName);
	}

	/**
	 * The source is deleted only after a successful copy; on IOException the trace is printed and
	 * the target path is still returned.
	 */
	public static String importFile(File file, String saveName) {
		String saveNameString = rootDir + saveName + dataSuffix;
		if (!new File(rootDir).exists()) {
			new File(rootDir).mkdirs();
		}
		try {
			FileUtils.copyFile(file, new File(saveNameString));
			FileUtils.deleteFile(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return saveNameString;
	}

	public static String findFile(String fileName) {
		String result;
		result = rootDir + fileName + dataSuffix;
		File file = new File(result);
		if (file.exists() && file.isFile()) {
			return result;
		} else {
			result = rootDir + fileName + archiveSuffix;
			file = new File(result);
			if (file.exists() && file.isFile())
				return result;
			else {
				result = null;
			}
		}
		return result;
	}
}
