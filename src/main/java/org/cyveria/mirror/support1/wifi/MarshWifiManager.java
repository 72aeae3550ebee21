/*
 * Turns the hotspot on or off on older Android by calling setWifiApEnabled on the system
 * WifiManager through reflection. On 6.0 it first checks the write-settings permission through
 * MirrorPermissionManager. setContext must be called first, since setWifiApEnabled uses the
 * manager fetched there.
 */
package org.cyveria.mirror.support1.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

import org.cyveria.mirror.permission.MirrorPermissionManager;

/**
 * 7.0之前开启或关闭热点
 */
public class MarshWifiManager {
    private static MarshWifiManager instance;
    private WifiManager mWifiManager;

    private static final Object mLock = new Object();

    private MarshWifiManager() {

    }

    public static MarshWifiManager getInstance() {
        if (instance == null) {
            synchronized (mLock) {
                if (instance == null) {
                    instance = new MarshWifiManager();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        // On 6.0 the platform demands WRITE_SETTINGS for this call.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M
                && !MirrorPermissionManager.getInstance().hasWriteSettingsPermission()) {
            Log.d("wifi", "dont have android.permission.WRITE_SETTINGS permission");
            // Opens the settings page and reports false; the caller has to try again after the
            // user grants access.
            MirrorPermissionManager.getInstance().applyWriteSettingsPermission();
            return false;
        }
        try {
            // getDeclaredMethod searches only the manager's runtime class, not its superclasses,
            // so that exact class must declare the method. A missing method or any thrown
            // exception ends in false.
            Method method = mWifiManager.getClass().getDeclaredMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            Boolean ret = (Boolean) method.invoke(mWifiManager, config, enabled);
            Log.d("wifi", "reflect setWifiApEnabled: " + ret);
            return ret;
        } catch (Exception e) {
            Log.d("wifi", "reflect setWifiApEnabled exception: " + e.getMessage());
        }
        return false;
    }
}
