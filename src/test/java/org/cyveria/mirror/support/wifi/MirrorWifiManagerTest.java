/*
 * Robolectric tests of MirrorWifiManager that reset its singletons and may swap in StubWifiManager
 * and StubConnectivityManager as the app's Wi-Fi and connectivity services. They then drive it
 * through broadcasts, stub state changes and forced SDK levels. Listener calls are recorded as
 * short strings in mEvents, so whole event sequences can be compared. Broadcasts and soft-AP
 * callbacks are queued on the main looper and are delivered only when a test idles it.
 */
package org.cyveria.mirror.support.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cyveria.mirror.permission.MirrorPermissionManager;
import org.cyveria.mirror.stubs.StubWifiManager;
import org.cyveria.mirror.support1.wifi.MarshWifiManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MirrorWifiManagerTest {
    private static final String MAC = "02:1a:ff:00:10:7c";

    private Application mApp;
    private MirrorWifiManager mWifi;
    /**
     * Filled by mTool in call order; for example, "ap 13" is recorded when wifiAPSwitchState gets
     * 13 (WIFI_AP_STATE_ENABLED).
     */
    private final List<String> mEvents = new ArrayList<>();
    private final MirrorWifiTool mTool = new MirrorWifiTool() {
        public void wifiSwitchState(int state) {
            mEvents.add("wifi " + state);
        }

        public void wifiAPSwitchState(int state) {
            mEvents.add("ap " + state);
        }

        public void onSoftApStateChanged(int state, int failureReason) {
            mEvents.add("softAp " + state);
        }

        public void onSoftApNumClientsChanged(int numClients) {
            mEvents.add("clients " + numClients);
        }

        public void onStaConnected(String staLastIp, int numClients) {
            mEvents.add("connected " + staLastIp + " " + numClients);
        }

        public void onStaDisconnected(String staLastIp, int numClients) {
            mEvents.add("disconnected " + staLastIp + " " + numClients);
        }
    };

    @Before
    public void setUp() {
        // The singletons keep their first WifiManager and listeners; each test starts them anew.
        ReflectionHelpers.setStaticField(MirrorWifiManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MarshWifiManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MirrorPermissionManager.class, "instance", null);
        mApp = RuntimeEnvironment.getApplication();
        mWifi = MirrorWifiManager.getInstance();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns whatever service the app holds now, so after StubWifiManager.install this is the
     * stub.
     */
    private WifiManager platformWifi() {
        return (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Idles right after sending so the registered receivers have run before the caller asserts.
     */
    private void sendApState(int state) {
        mApp.sendBroadcast(new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_AP_STATE, state));
        idle();
    }

    private void assertFlags(boolean apEnabled, boolean tethering) {
        assertEquals(apEnabled, mWifi.isWifiApEnabled());
        assertEquals(tethering, mWifi.isWifiTethering());
    }

    /**
     * Overwrites the static Build.VERSION.SDK_INT. Tests that call this restore VANILLA_ICE_CREAM
     * in a finally block so the change does not carry into later tests.
     */
    private static void setSdk(int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * Stores the config in the current WifiManager with channel 6, the value the channel
     * assertions later expect.
     */
    private WifiConfiguration apConfig(int band) {
        WifiConfiguration config = new WifiConfiguration();
        config.apBand = band;
        config.apChannel = 6;
        platformWifi().setWifiApConfiguration(config);
        return config;
    }

    @Test
    public void setContextSeedsApFlagAndRegistersReceiver() {
        // The stub reports ENABLED before setContext and no idle follows, so the expected true has
        // to come from the state read during setContext, not from a broadcast. get(0) expects the
        // AP-state receiver to be the first one registered.
        StubWifiManager.install(mApp).setApState(WifiManager.WIFI_AP_STATE_ENABLED);
        mWifi.setContext(mApp);
        assertTrue(mWifi.isWifiApEnabled());
        assertTrue(shadowOf(mApp).getRegisteredReceivers().get(0).getIntentFilter()
                .hasAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION));
    }

    @Test
    public void wifiSwitchAndState() {
        mWifi.setContext(mApp);
        // No stub is installed, so Robolectric's own WifiManager backs these calls.
        assertTrue(mWifi.setWifiEnabled(false));
        assertFalse(mWifi.isWifiEnable());
        assertEquals(WifiManager.WIFI_STATE_DISABLED, mWifi.getWifiState());
    }

    @Test
    public void broadcastsReachListenersAndSetFlags() {
        mWifi.setContext(mApp);
        // A null listener and a second add of the same listener are both expected to be refused.
        assertFalse(mWifi.setMirrorWifiTool(null));
        assertTrue(mWifi.setMirrorWifiTool(mTool));
        assertFalse(mWifi.setMirrorWifiTool(mTool));

        mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle();
        // The tethering flag is forced on to see which AP states clear it. ENABLING and DISABLING
        // leave both flags, ENABLED clears tethering, and DISABLED and FAILED clear both.
        ReflectionHelpers.setField(mWifi, "mWifiTethering", true);
        sendApState(WifiManager.WIFI_AP_STATE_ENABLING);
        assertFlags(true, true);
        sendApState(WifiManager.WIFI_AP_STATE_DISABLING);
        assertFlags(true, true);
        sendApState(WifiManager.WIFI_AP_STATE_ENABLED);
        assertFlags(true, false);
        ReflectionHelpers.setField(mWifi, "mWifiTethering", true);
        sendApState(WifiManager.WIFI_AP_STATE_DISABLED);
        assertFlags(false, false);
        // The AP flag is set back to true first, so the FAILED step shows it being cleared.
        mWifi.updateWifiApEnabledState(true);
        ReflectionHelpers.setField(mWifi, "mWifiTethering", true);
        sendApState(WifiManager.WIFI_AP_STATE_FAILED);
        assertFlags(false, false);
        // 3 is WIFI_STATE_ENABLED; 12, 10, 13, 11 and 14 are the AP states ENABLING, DISABLING,
        // ENABLED, DISABLED and FAILED, in the order sent.
        assertEquals(Arrays.asList("wifi 3", "ap 12", "ap 10", "ap 13", "ap 11", "ap 14"), mEvents);

        assertTrue(mWifi.removeMirrorWifiTool(mTool));
        mEvents.clear();
        // After removal the same broadcast is expected to reach no listener.
        sendApState(WifiManager.WIFI_AP_STATE_ENABLED);
        assertEquals(0, mEvents.size());
    }

    @Test
    public void apBandAndChannelFollowTheConfiguration() {
        mWifi.setContext(mApp);
        // With no stored AP configuration, the band change is expected to fail and the channel to
        // read 1.
        assertFalse(mWifi.setWifiSoftApBand(WifiConfiguration.AP_BAND_5GHZ));
        assertEquals(1, mWifi.getWifiApChannel());

        apConfig(WifiConfiguration.AP_BAND_2GHZ);
        assertTrue(mWifi.setWifiSoftApBand(WifiConfiguration.AP_BAND_5GHZ));
        assertEquals(WifiConfiguration.AP_BAND_5GHZ, platformWifi().getWifiApConfiguration().apBand);
        assertEquals(6, mWifi.getWifiApChannel());
    }

    @Test
    public void switchTo5GhzByVendorProperty() {
        mWifi.setContext(mApp);
        apConfig(WifiConfiguration.AP_BAND_2GHZ);
        // Without the vendor property set, the switch is expected to fail.
        assertFalse(mWifi.switchWifiTo5GhzBand());

        ShadowSystemProperties.override("ro.softap.sup_sprd.support5G", "true");
        assertTrue(mWifi.switchWifiTo5GhzBand());
        assertEquals(WifiConfiguration.AP_BAND_5GHZ, platformWifi().getWifiApConfiguration().apBand);
        // Once the band is already 5 GHz, a further switch is expected to return false.
        assertFalse(mWifi.switchWifiTo5GhzBand());
    }

    @Test
    public void switchTo5GhzByPlatformAndCountryCode() {
        StubWifiManager device = StubWifiManager.install(mApp);
        mWifi.setContext(mApp);
        apConfig(WifiConfiguration.AP_BAND_2GHZ);
        shadowOf(device).setIs5GHzBandSupported(true);
        // Platform 5 GHz support alone is not enough; the switch is expected to succeed only once
        // the stub also reports a country code.
        assertFalse(mWifi.switchWifiTo5GhzBand());

        device.setCountryCode("CN");
        assertTrue(mWifi.switchWifiTo5GhzBand());
        assertEquals(WifiConfiguration.AP_BAND_5GHZ, device.getWifiApConfiguration().apBand);
    }

    @Test
    public void hotspotOnAndOffThroughTethering() {
        StubWifiManager.install(mApp);
        mWifi.setContext(mApp);
        WifiConfiguration config = new WifiConfiguration();

        // StubConnectivityManager.startTethering only queues the ENABLING and ENABLED broadcasts.
        // So the tethering flag is still set right after this call, and only after idle does the
        // ENABLED broadcast mark the AP enabled.
        assertTrue(mWifi.setWifiApEnabled(config, true));
        assertTrue(mWifi.isWifiTethering());
        idle();
        assertTrue(mWifi.isWifiApEnabled());
        assertEquals(WifiManager.WIFI_AP_STATE_ENABLED, mWifi.getWifiApState());

        assertTrue(mWifi.setWifiApEnabled(config, false));
        idle();
        assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, mWifi.getWifiApState());
        assertFalse(mWifi.isWifiApEnabled());
    }

    @Test
    public void hotspotWithoutWriteSettingsAsksForIt() {
        StubWifiManager.install(mApp);
        mWifi.setContext(mApp);
        // Setting the WRITE_SETTINGS app-op to errored is how this test makes the permission check
        // fail.
        shadowOf((AppOpsManager) mApp.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, mApp.getApplicationInfo().uid, mApp.getPackageName(),
                AppOpsManager.MODE_ERRORED);

        assertFalse(mWifi.setWifiApEnabled(new WifiConfiguration(), true));
        // The request is expected to open the manage-write-settings page for this package and
        // leave the AP disabled.
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.getAction());
        assertEquals("package:" + mApp.getPackageName(), started.getDataString());
        assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, mWifi.getWifiApState());
    }

    @Test
    public void hotspotBeforeNougatUsesReflectiveCall() {
        StubWifiManager.install(mApp);
        mWifi.setContext(mApp);
        setSdk(Build.VERSION_CODES.M);
        try {
            // StubWifiManager itself declares setWifiApEnabled, which is what a reflective lookup
            // on the runtime class, like MarshWifiManager's, looks for.
            assertTrue(mWifi.setWifiApEnabled(new WifiConfiguration(), true));
            idle();
            assertEquals(WifiManager.WIFI_AP_STATE_ENABLED, mWifi.getWifiApState());
            assertTrue(mWifi.isWifiApEnabled());
        } finally {
            setSdk(Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void hotspotBeforeNougatFailsWithoutPlatformMethod() {
        mWifi.setContext(mApp);
        setSdk(Build.VERSION_CODES.M);
        try {
            // Without the stub, the call at SDK M is expected to return false rather than throw.
            assertFalse(mWifi.setWifiApEnabled(new WifiConfiguration(), true));
        } finally {
            setSdk(Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    /**
     * Sets the customer property before install and setContext, then attaches mTool, so the
     * recorded events show how that value changes what reaches the listener.
     */
    private StubWifiManager startWithCustomer(String customerId) {
        ShadowSystemProperties.override("sys.suding.custom", customerId);
        StubWifiManager device = StubWifiManager.install(mApp);
        mWifi.setContext(mApp);
        mWifi.setMirrorWifiTool(mTool);
        return device;
    }

    @Test
    public void softApCallbackPassesStationsOnlyWhileEnabled() {
        StubWifiManager device = startWithCustomer("nwd");

        device.setApState(WifiManager.WIFI_AP_STATE_ENABLED);
        device.connectStation(MAC);
        device.disconnectStation(MAC);
        // Nothing arrives until idle. Then the broadcast, the soft-AP state callback and the two
        // client-list callbacks run in the order queued, giving a count of 1 after the connect and
        // 0 after the disconnect.
        idle();
        assertEquals(Arrays.asList("ap 13", "softAp 13", "connected " + MAC + " 1", "clients 1",
                "disconnected " + MAC + " 0", "clients 0"), mEvents);

        mEvents.clear();
        device.setApState(WifiManager.WIFI_AP_STATE_DISABLING);
        // While the AP is DISABLING, a station connect is expected to produce no station or count
        // event.
        device.connectStation(MAC);
        idle();
        assertEquals(Arrays.asList("ap 10", "softAp 10"), mEvents);
    }

    @Test
    public void softApCallbackOnlyForListedCustomers() {
        StubWifiManager device = startWithCustomer("other");

        device.setApState(WifiManager.WIFI_AP_STATE_ENABLED);
        device.connectStation(MAC);
        idle();
        // With another property value, only the AP broadcast reaches the listener, with no soft-AP
        // state or station events.
        assertEquals(Arrays.asList("ap 13"), mEvents);
    }

    @Test
    public void stationListsGoThroughVendorMethods() {
        StubWifiManager device = StubWifiManager.install(mApp);
        // StubWifiManager declares the vendor station methods under these names. The block list it
        // returns is a copy, so the second read sees the unblock.
        device.setClientWhiteList(Arrays.asList(MAC));
        mWifi.setContext(mApp);

        assertTrue(mWifi.softApBlockStation(MAC));
        assertEquals(Arrays.asList(MAC), mWifi.softApGetBlockedStationsDetail());
        assertTrue(mWifi.softApUnblockStation(MAC));
        assertEquals(0, mWifi.softApGetBlockedStationsDetail().size());
        assertEquals(Arrays.asList(MAC), mWifi.softApGetClientWhiteList());
    }

    @Test
    public void stationListsWithoutVendorMethods() {
        mWifi.setContext(mApp);
        // Without those methods, the lists are expected to be null and the changes to return
        // false.
        assertNull(mWifi.softApGetClientWhiteList());
        assertNull(mWifi.softApGetBlockedStationsDetail());
        assertFalse(mWifi.softApBlockStation(MAC));
        assertFalse(mWifi.softApUnblockStation(MAC));
    }

    @Test
    public void arpClientsSkipHeaderAndLocalSubnet() throws Exception {
        // Reads the host's real ARP table, so this test needs a Linux /proc; the first line of
        // that file is the column header.
        List<String> lines = Files.readAllLines(Paths.get("/proc/net/arp"));
        List<String[]> expected = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            // Columns are split on runs of spaces; index 0 is the IP address and index 3 the
            // hardware address.
            String[] row = line.split(" +");
            // Rows whose IP begins with 192.168.0 are expected to be left out by
            // getSoftApClientsNumber.
            if (!row[0].startsWith("192.168.0")) {
                expected.add(row);
            }
        }
        List<SolfApClient> clients = mWifi.getSoftApClientsNumber();
        assertEquals(expected.size(), clients.size());
        for (int i = 0; i < clients.size(); i++) {
            String client = clients.get(i).toString();
            assertTrue(client.contains(expected.get(i)[0]) && client.contains(expected.get(i)[3]));
        }
    }

    @Test
    public void wifiMacFromConnectionBeforeMarshmallowElseDefault() {
        mWifi.setContext(mApp);
        // At the current SDK, with no connection info set, these fixed bytes are expected.
        assertArrayEquals(new byte[]{(byte) 0x94, (byte) 0xE0, (byte) 0xD6, 0x7D, 0x6A, 0x04},
                mWifi.getWifiHardwareAddress());

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:1A:FF:00:10:7C");
        shadowOf(platformWifi()).setConnectionInfo(info);
        // At LOLLIPOP_MR1 the address is expected to be parsed from the connection info's MAC. For
        // example, 02:1A:FF:00:10:7C gives 0x02, 0x1A, 0xFF (-1 as a signed byte), 0x00, 0x10,
        // 0x7C.
        setSdk(Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            assertArrayEquals(new byte[]{0x02, 0x1A, -1, 0x00, 0x10, 0x7C}, mWifi.getWifiHardwareAddress());
        } finally {
            setSdk(Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }
}
