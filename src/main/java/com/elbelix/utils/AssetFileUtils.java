/*
 * Copies named asset files into a directory, and deletes single files or whole directory trees on
 * local storage. Copy errors are printed and delete results are ignored, so nothing is thrown to
 * the caller.
 */
package com.elbelix.utils;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class AssetFileUtils {
	
	/**
	 * Each asset keeps its name under destDir: "theme.xml" with destDir "/sdcard/t" is written to
	 * "/sdcard/t/theme.xml". destDir must already exist, and a failing file does not stop the
	 * rest.
	 */
	public static void copyAssets(AssetManager assets, String destDir, String[] files) {
	    for (String file : files) {
	        String destPath = destDir + File.separator + file;
	        copyAssetFile(assets, file, destPath);
	    }
	}
	
	/**
	 * Streams the asset in 1 KB chunks and overwrites any existing file at dest.
	 */
	private static void copyAssetFile(AssetManager assets, String source, String dest) {
	    InputStream is = null;
	    FileOutputStream fos = null;

	    try {
	        is = assets.open(source);
	        fos = new FileOutputStream(dest);
	        byte[] buffer = new byte[1024];
	        int length;
	        while ((length = is.read(buffer)) != -1) {
	            fos.write(buffer, 0, length);
	        }
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    } finally {
	        try {
	            if (is != null) {
	                is.close();
	            }
	            if (fos != null) {
	                fos.close();
	            }
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        }
	    }
	}

	
	 /**
	  * Deletes depth-first: files go through deleteFile, subdirectories through recursion, and
	  * then the now-empty directory itself. A missing path or a regular file is left alone.
	  */
	 public static void deleteDirectory(String sPath) {  
	       //如果sPath不以文件分隔符结尾，自动添加文件分隔符  
	       if (!sPath.endsWith(File.separator)) {  
	           sPath = sPath + File.separator;  
	       }  
	       File dirFile = new File(sPath);  
	       //如果dir对应的文件不存在，或者不是一个目录，则退出  
	       if (!dirFile.exists() || !dirFile.isDirectory()) {  
	           return;  
	       }  
	      
	       //删除文件夹下的所有文件(包括子目录)  
	       File[] files = dirFile.listFiles();  
	       for (int i = 0; i < files.length; i++) {  
	           //删除子文件  
	           if (files[i].isFile()) {  
	               deleteFile(files[i].getAbsolutePath());  
	           } //删除子目录  
	           else {  
	        	   deleteDirectory(files[i].getAbsolutePath());  
	           }  
	       }  
	       //删除当前目录  
	       dirFile.delete();  
	    }  
	 
	 /**
	  * Removes only an existing regular file. Directories and missing paths are ignored, as is the
	  * result of delete().
	  */
	 public static void deleteFile(String fileName) {  
		   File file = new File(fileName);  
	       if (file.isFile() && file.exists()) {  
	           file.delete();  
	       }  
	   }  
}
