/*
 * Small file helpers for deleting a plain file, copying one file to another over NIO channels, and
 * making sure a folder exists.
 */
package com.zenvivel.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class FileUtils {

	public static boolean deleteFile(File file) {
		// Null or a folder returns false without deleting anything.
		return file != null && file.isFile() && file.delete();
	}

	public static void copyFile(File from, File to) throws IOException {
		FileChannel in = new FileInputStream(from).getChannel();
		try {
			FileChannel out = new FileOutputStream(to).getChannel();
			try {
				long size = in.size();
				for (long done = 0; done < size;) {
					// transferTo may move fewer bytes than asked, so the loop starts again from
					// the new offset until the full size is copied.
					done += in.transferTo(done, size - done, out);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Makes sure the path stands as a folder, creating it and its parents when missing.
	 */
	public static boolean ensureDirectory(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}
}
