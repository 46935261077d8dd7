/*
 * Test helpers that shape the Robolectric device: the application context, the active network, the
 * SIM country and a fake lock screen app. lockScreen installs a package and creates a content
 * provider under that package's authority. The provider's getType answers carry the version and
 * the theme in use, which the code under test queries.
 */
package com.elbelix;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Sets up the simulated device for the tests and the launcher: network, SIM, the lock screen app. */
public final class DeviceSetup {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * true sets a connected Wi-Fi network as the active one. false clears the active network, so
     * connectivity checks see none.
     */
    public static void network(boolean connected) {
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Sets the ISO country code the telephony service reports for the SIM.
     */
    public static void simCountry(String iso) {
        shadowOf(context().getSystemService(TelephonyManager.class)).setSimCountryIso(iso);
    }

    /** Installs the lock screen app with the given versionCode, its provider answering /version and /used_theme. */
    public static LockScreenProvider lockScreen(int versionCode, String usedTheme) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.zenvivel.flashlockscreen";
        // The tests read this number as the lock screen's age: 1012 counts as ready and 1005 as
        // too old.
        info.versionCode = versionCode;
        // Installing the package makes package lookups see the lock screen app as present.
        shadowOf(context().getPackageManager()).installPackage(info);
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.zenvivel.flashlockscreen";
        // Creating the provider with this ProviderInfo registers it, so queries to that authority
        // reach it.
        LockScreenProvider p = Robolectric.buildContentProvider(LockScreenProvider.class).create(provider).get();
        // Set after creation and public, so a test can change the reported theme later. Null means
        // no theme is reported.
        p.usedTheme = usedTheme;
        return p;
    }

    /** The lock screen app's provider: its type answers carry the version and the theme in use. */
    public static class LockScreenProvider extends ContentProvider {
        public String usedTheme;

        @Override
        public String getType(Uri uri) {
            // The /version path always answers 12, whatever versionCode was installed. Every other
            // path answers the theme in use.
            return "/version".equals(uri.getPath()) ? "12" : usedTheme;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only getType is used, so the data methods return nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
