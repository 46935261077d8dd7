/*
 * Writes a folder tree into one zip file. doZip opens the output and hands the root to the
 * recursive add, which copies each file in 8 KB chunks as its own entry. On any IO failure the
 * partial archive is deleted and false is returned.
 */
package com.dot.zipio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a folder into a zip archive.
 */
public final class ZipIO {
	public static final ZipIO instance = new ZipIO();

	/**
	 * Zips every file under folder into zipPath, each entry named by its path relative to folder.
	 */
	public boolean doZip(String zipPath, String folder) {
		File root = new File(folder);
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
			try {
				add(out, root, "");
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			new File(zipPath).delete();
			return false;
		}
	}

	private void add(ZipOutputStream out, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		// A path that is not a listable folder yields null and adds nothing, so a missing root
		// gives an empty archive.
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				// Folders get no entry of their own; they only prefix the names beneath them, as
				// in a/b.txt.
				add(out, file, name + "/");
				continue;
			}
			out.putNextEntry(new ZipEntry(name));
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			out.closeEntry();
		}
	}
}
