/*
 * Stand-in for a vendor device's Wi-Fi service: its soft-AP firmware and the vendor station
 * methods that the library finds by reflection. Not the project's code; test sources only.
 */
package org.cyveria.mirror.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.MacAddress;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiClient;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class StubWifiManager extends WifiManager {
    private final Context mContext;
    private int mApState = WIFI_AP_STATE_DISABLED;
    private String mCountryCode;
    private List<String> mClientWhiteList = new ArrayList<>();
    private final List<String> mBlockedStations = new ArrayList<>();
    private final List<String> mConnectedStations = new ArrayList<>();
    private Executor mSoftApExecutor;
    private SoftApCallback mSoftApCallback;

    public StubWifiManager(Context context) {
        super(context, IWifiManager.Stub.asInterface(ServiceManager.getService(Context.WIFI_SERVICE)),
                Looper.getMainLooper());
        mContext = context;
    }

    public static StubWifiManager install(Application app) {
        StubWifiManager wifiManager = new StubWifiManager(app);
        shadowOf(app).setSystemService(Context.WIFI_SERVICE, wifiManager);
        shadowOf(app).setSystemService(Context.CONNECTIVITY_SERVICE, new StubConnectivityManager(app, wifiManager));
        return wifiManager;
    }

    public void setApState(int state) {
        mApState = state;
        Intent intent = new Intent(WIFI_AP_STATE_CHANGED_ACTION);
        intent.putExtra(EXTRA_WIFI_AP_STATE, state);
        mContext.sendBroadcast(intent);
        if (mSoftApCallback != null) {
            mSoftApExecutor.execute(() -> mSoftApCallback.onStateChanged(state, 0));
        }
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    public void setClientWhiteList(List<String> clientWhiteList) {
        mClientWhiteList = clientWhiteList;
    }

    public void connectStation(String mac) {
        mConnectedStations.add(mac);
        notifyClients();
    }

    public void disconnectStation(String mac) {
        mConnectedStations.remove(mac);
        notifyClients();
    }

    private void notifyClients() {
        if (mSoftApCallback == null) {
            return;
        }
        List<WifiClient> clients = new ArrayList<>();
        for (String mac : mConnectedStations) {
            clients.add(new WifiClient(MacAddress.fromString(mac), "wlan1"));
        }
        mSoftApExecutor.execute(() -> mSoftApCallback.onConnectedClientsChanged(clients));
    }

    @Override
    public int getWifiApState() {
        return mApState;
    }

    /**
     * Returns only what setCountryCode stored, and null before that, unlike the platform, which
     * asks the Wi-Fi service.
     */
    @Override
    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * Keeps just the latest callback and calls nothing on registration, unlike the platform, which
     * can hold several callbacks and reports the current state right away.
     */
    @Override
    public void registerSoftApCallback(Executor executor, SoftApCallback callback) {
        mSoftApExecutor = executor;
        mSoftApCallback = callback;
    }

    public List<String> softApGetClientWhiteList() {
        return mClientWhiteList;
    }

    public List<String> softApGetBlockedStationsDetail() {
        return new ArrayList<>(mBlockedStations);
    }

    public boolean softApBlockStation(String mac) {
        if (mBlockedStations.contains(mac)) {
            return false;
        }
        mBlockedStations.add(mac);
        if (mConnectedStations.contains(mac)) {
            disconnectStation(mac);
        }
        return true;
    }

    public boolean softApUnblockStation(String mac) {
        return mBlockedStations.remove(mac);
    }

    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        if (config != null) {
            setWifiApConfiguration(config);
        }
        setApState(enabled ? WIFI_AP_STATE_ENABLED : WIFI_AP_STATE_DISABLED);
        return true;
    }
}
