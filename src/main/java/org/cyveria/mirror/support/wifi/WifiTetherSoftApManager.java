/*
 * Wraps a WifiManager and forwards its soft-AP callbacks to a WifiTetherSoftApCallback. Each new
 * client list is compared with the previous one, kept in mClients, and turned into per-station
 * connect and disconnect events. Nothing is forwarded until registerSoftApCallback is called.
 */
package org.cyveria.mirror.support.wifi;

import android.net.wifi.WifiClient;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册热点回调，把平台的SoftApCallback转成热点状态与站点的连接、断开
 */
public class WifiTetherSoftApManager {
    private final WifiManager mWifiManager;
    private final WifiTetherSoftApCallback mWifiTetherSoftApCallback;
    private List<WifiClient> mClients = new ArrayList<>();

    public interface WifiTetherSoftApCallback {
        void onStateChanged(int state, int failureReason);

        void onNumClientsChanged(int numClients);

        void onStaConnected(String staLastIp, int numClients);

        void onStaDisconnected(String staLastIp, int numClients);
    }

    public WifiTetherSoftApManager(WifiManager wifiManager, WifiTetherSoftApCallback callback) {
        mWifiManager = wifiManager;
        mWifiTetherSoftApCallback = callback;
    }

    public void registerSoftApCallback() {
        // Callbacks are posted to the main looper, so every read and replacement of mClients
        // happens on that one thread.
        Handler handler = new Handler(Looper.getMainLooper());
        mWifiManager.registerSoftApCallback(handler::post, new WifiManager.SoftApCallback() {
            @Override
            public void onStateChanged(int state, int failureReason) {
                mWifiTetherSoftApCallback.onStateChanged(state, failureReason);
            }

            @Override
            public void onConnectedClientsChanged(List<WifiClient> clients) {
                // Both event kinds carry the new list size. For example, old [A] and new [B] gives
                // onStaConnected(B,1), then onStaDisconnected(A,1), then onNumClientsChanged(1).
                // Membership is decided by WifiClient.equals.
                int count = clients.size();
                for (WifiClient client : clients) {
                    if (!mClients.contains(client)) {
                        mWifiTetherSoftApCallback.onStaConnected(client.getMacAddress().toString(), count);
                    }
                }
                for (WifiClient client : mClients) {
                    if (!clients.contains(client)) {
                        mWifiTetherSoftApCallback.onStaDisconnected(client.getMacAddress().toString(), count);
                    }
                }
                // Copied so that later changes to the list the platform passed cannot alter the
                // saved snapshot.
                mClients = new ArrayList<>(clients);
                Log.d("wifi", "onConnectedClientsChanged: " + count);
                mWifiTetherSoftApCallback.onNumClientsChanged(count);
            }
        });
    }
}
