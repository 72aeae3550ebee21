/*
 * Listener the caller implements for Wi-Fi and hotspot state changes, soft-AP state, client counts
 * and station connects and disconnects.
 */
package org.cyveria.mirror.support.wifi;

/**
 * Wi-Fi与热点状态的监听，由调用方实现并通过setMirrorWifiTool传入
 */
public interface MirrorWifiTool {
    void wifiSwitchState(int state);

    void wifiAPSwitchState(int state);

    void onSoftApStateChanged(int state, int failureReason);

    void onSoftApNumClientsChanged(int numClients);

    void onStaConnected(String staLastIp, int numClients);

    void onStaDisconnected(String staLastIp, int numClients);
}
