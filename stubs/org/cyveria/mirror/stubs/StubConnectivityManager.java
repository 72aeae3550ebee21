/*
 * Stand-in for a vendor device's tethering service: it drives the StubWifiManager's soft AP.
 * Not the project's code; test sources only.
 */
package org.cyveria.mirror.stubs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.ServiceManager;

public class StubConnectivityManager extends ConnectivityManager {
    private final StubWifiManager mWifiManager;

    public StubConnectivityManager(Context context, StubWifiManager wifiManager) {
        super(context, IConnectivityManager.Stub.asInterface(ServiceManager.getService(Context.CONNECTIVITY_SERVICE)));
        mWifiManager = wifiManager;
    }

    /**
     * Ignores type and showProvisioningUi and reports success at once, unlike the platform, which
     * passes them to the tethering service.
     */
    @Override
    public void startTethering(int type, boolean showProvisioningUi, OnStartTetheringCallback callback) {
        mWifiManager.setApState(WifiManager.WIFI_AP_STATE_ENABLING);
        callback.onTetheringStarted();
        mWifiManager.setApState(WifiManager.WIFI_AP_STATE_ENABLED);
    }

    @Override
    public void stopTethering(int type) {
        mWifiManager.setApState(WifiManager.WIFI_AP_STATE_DISABLING);
        mWifiManager.setApState(WifiManager.WIFI_AP_STATE_DISABLED);
    }
}
