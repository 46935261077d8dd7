/*
 * Builds a few lines about the device from Build values, adding screen size and density only when
 * AppContext already holds an application.
 */
package com.zenvivel.device;

import android.os.Build;
import android.util.DisplayMetrics;

public final class DeviceInfo {

	/**
	 * A few lines about the device, for the file log header and crash reports.
	 */
	public static String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append("+++ manufacturer: ").append(Build.MANUFACTURER).append('\n');
		sb.append("+++ model: ").append(Build.MODEL).append('\n');
		sb.append("+++ android: ").append(Build.VERSION.RELEASE).append(" (sdk ").append(Build.VERSION.SDK_INT)
				.append(")\n");
		// Without an application there are no display metrics, so the screen line is left out and
		// the text ends with the Android line's newline.
		if (AppContext.getContext() != null) {
			DisplayMetrics dm = AppContext.getContext().getResources().getDisplayMetrics();
			sb.append("+++ screen: ").append(dm.widthPixels).append('x').append(dm.heightPixels).append(" @ ")
					.append(dm.densityDpi).append("dpi");
		}
		return sb.toString();
	}
}
