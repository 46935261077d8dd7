/*
 * Lazily reads display metrics from the window manager through AppContext and caches them in
 * static fields, so the first call needs a context. Screen size is reported with width as the
 * shorter side, and density drives rounded conversion between pixels and dp.
 */
package com.zenvivel.device;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class DisplayUtils {
  private static int screenWidth=0;
  private static int screenHeight=0;
  private static float density=0;
  private static int densityFlag=0;
  
  static int lastX = -1;
  static int lastY = -1;
  private static Rect screenRect = new Rect();
  private static double aspectRatio = 0.0;
  private static Integer counter = 0;


  public static int getScreenWidth() {
    if (screenWidth==0) {
      updateScreenSize();
    }
    return screenWidth;
  }

  public static int getScreenHeight() {
    if (screenHeight==0) {
      updateScreenSize();
    }
    return screenHeight;
  }
  
  /**
   * Adds 0.5 before truncating to round to nearest: at density 2.0, 45 px gives 22.5 + 0.5 = 23
   * dp.
   */
  public static int pxToDp(int px) {
	  return (int)(px / getDensity() + 0.5f);
  }
  public static int dpToPx(int dp) {
      return (int)(dp * getDensity() + 0.5f);
  }
  

	
  /**
   * A zero density means it has not been read yet; once set it is never refreshed.
   */
  private static float getDensity () {
		if (density == 0.0f) {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			density = dm.density;
		}
		return density;
	}

  private static synchronized void updateScreenSize() {
	DisplayMetrics dm = new DisplayMetrics();
	WindowManager wm = (WindowManager)AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
	wm.getDefaultDisplay().getMetrics(dm);
	screenWidth = dm.widthPixels;
	screenHeight = dm.heightPixels;
	
	// Keep width as the shorter side
	if (screenHeight < screenWidth) {
		int w = screenHeight;
		screenHeight = screenWidth;
		screenWidth = w;
	}
  }
}
