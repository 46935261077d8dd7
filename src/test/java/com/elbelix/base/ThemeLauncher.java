package com.elbelix.base;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydemex.flashlockscreen.theme.sexygirlyoga.R;
import com.elbelix.DeviceSetup;
import com.zenvivel.app.StoragePaths;
import com.zenvivel.files.FileConfig;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import themeserver.ThemeServer;

/**
 * The start command (see README): starts the theme server stand-in, gives the device a network,
 * opens the theme screen as a user would and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeLauncher {

    /**
     * Order matters: the server and the network come up before the screen is built.
     */
    @Test
    public void start() throws Exception {
        ThemeServer.start();
        DeviceSetup.network(true);
        ActivityController<ThemeMain> screen = Robolectric.buildActivity(ThemeMain.class).setup();
        screen.windowFocusChanged(true);
        ThemeMain main = screen.get();
        // the theme export runs on the screen's worker; its output comes first
        File archive = new File(FileConfig.rootDir + main.getPackageName() + ".iDoD");
        File copy = new File(StoragePaths.tempDir + main.getPackageName());
        // Waits up to 100 × 100 ms = 10 s for the archive to exist and the temp copy to be gone.
        // After that it prints whatever is there.
        for (int i = 0; i < 100 && !(archive.exists() && !copy.exists()); i++) {
            Thread.sleep(100);
        }
        System.out.println();
        // File.length() gives 0 if the archive never appeared.
        System.out.println("Exported:    " + archive + " (" + archive.length() + " bytes)");
        System.out.println("Theme:       " + text(main, R.id.theme_title_text));
        System.out.println(text(main, R.id.theme_brief) + ":       " + text(main, R.id.theme_brief_detail));
        System.out.println("Previews:    " + ((LinearLayout) main.findViewById(R.id.theme_imgs_container)).getChildCount());
        System.out.println("Tip:         " + text(main, R.id.theme_download_lockscreen));
        System.out.println("Button:      " + text(main, R.id.theme_pb_text));
    }

    /**
     * Throws if the id is missing or is not a TextView.
     */
    private static CharSequence text(ThemeMain main, int id) {
        return ((TextView) main.findViewById(id)).getText();
    }
}
