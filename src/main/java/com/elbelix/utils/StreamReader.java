/*
 * Reads an input stream to its end into a String decoded with the platform default charset,
 * returning "" on any read error and then closing the stream.
 */
package com.elbelix.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class StreamReader {

	public static String readStreamToString(InputStream is) {
		String ret = "";
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byte buffer[] = new byte[1024];
			int count = 0;
			while ((count = is.read(buffer)) != -1) {
				byteArrayOutputStream.write(buffer, 0, count);
			}
			ret = new String(byteArrayOutputStream.toByteArray());
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return ret;
	}

}
