/*
 * Runs the library's hotspot flow under Robolectric against StubWifiManager, whose install also
 * puts StubConnectivityManager in place, with a listener that only prints what it receives.
 * MirrorWifiManager is a shared instance, so setContext and setMirrorWifiTool come before any
 * hotspot call. Broadcasts and soft-AP callbacks from the stub are queued on the main looper. That
 * is why idle follows each step that changes stub state; without it the listener prints nothing
 * for that step.
 */
package org.cyveria.mirror.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;

import org.cyveria.mirror.stubs.StubWifiManager;
import org.cyveria.mirror.support.wifi.MirrorWifiManager;
import org.cyveria.mirror.support.wifi.MirrorWifiTool;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * What an app does with the library: hotspot on, a station connects and is blocked, 5 GHz, hotspot
 * off. Run with: mvn -B test -Dtest=HotspotExample
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        StubWifiManager device = StubWifiManager.install(app);
        // The tests show that this value lets soft-AP state and station events reach the listener,
        // while another value lets through only the AP broadcast.
        ShadowSystemProperties.override("sys.suding.custom", "nwd");

        MirrorWifiManager wifi = MirrorWifiManager.getInstance();
        wifi.setContext(app);
        wifi.setMirrorWifiTool(new MirrorWifiTool() {
            public void wifiSwitchState(int state) {
                System.out.println("wifiSwitchState: " + state);
            }

            public void wifiAPSwitchState(int state) {
                System.out.println("wifiAPSwitchState: " + state);
            }

            public void onSoftApStateChanged(int state, int failureReason) {
                System.out.println("onSoftApStateChanged: " + state + " " + failureReason);
            }

            public void onSoftApNumClientsChanged(int numClients) {
                System.out.println("onSoftApNumClientsChanged: " + numClients);
            }

            public void onStaConnected(String staLastIp, int numClients) {
                System.out.println("onStaConnected: " + staLastIp + " " + numClients);
            }

            public void onStaDisconnected(String staLastIp, int numClients) {
                System.out.println("onStaDisconnected: " + staLastIp + " " + numClients);
            }
        });

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "MirrorAP";
        config.apChannel = 6;
        System.out.println("hotspot on: " + wifi.setWifiApEnabled(config, true));
        shadowOf(Looper.getMainLooper()).idle();

        String mac = "02:1a:ff:00:10:7c";
        device.connectStation(mac);
        shadowOf(Looper.getMainLooper()).idle();
        // Blocking a station that is connected makes the stub disconnect it, so a connect and then
        // a disconnect event print.
        System.out.println("block " + mac + ": " + wifi.softApBlockStation(mac));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("blocked: " + wifi.softApGetBlockedStationsDetail());

        // getWifiApChannel reads the stored configuration, so the next line prints 6.
        device.setWifiApConfiguration(config);
        System.out.println("AP channel: " + wifi.getWifiApChannel());
        // The tests show the 5 GHz switch needs both a country code and platform 5 GHz support.
        device.setCountryCode("CN");
        shadowOf(device).setIs5GHzBandSupported(true);
        System.out.println("switch to 5 GHz: " + wifi.switchWifiTo5GhzBand());

        System.out.println("hotspot off: " + wifi.setWifiApEnabled(config, false));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
