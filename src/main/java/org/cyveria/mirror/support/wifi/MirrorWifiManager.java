/*
 * Wraps the platform WifiManager and ConnectivityManager in one process-wide instance that reads
 * and changes station Wi-Fi, reads and edits the hotspot (soft AP) configuration, starts and stops
 * the hotspot, and lists hotspot clients. setContext must run first: it stores the context, caches
 * the WifiManager, seeds the cached AP-enabled flag, registers a broadcast receiver and, on some
 * builds, a soft AP callback. Broadcasts and soft AP callbacks update two volatile flags and pass
 * each event to every registered MirrorWifiTool listener. Several WifiManager methods are looked
 * up by name through reflection, and any failure there yields null or false. The device MAC is
 * read from a source chosen by SDK level, with a fixed default when none parses.
 */
package org.cyveria.mirror.support.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cyveria.mirror.permission.MirrorPermissionManager;
import org.cyveria.mirror.support.tool.MirrorSystemProperties;
import org.cyveria.mirror.support1.wifi.MarshWifiManager;

public class MirrorWifiManager {
    /**
     * Set true by the tethering-started callback; cleared by the failure callback and by the AP
     * disabled, enabled and failed broadcasts. While it is true, setWifiApEnabled will not start
     * tethering from the disabled state. Volatile so a write is seen by any thread that later
     * reads it.
     */
    private volatile boolean mWifiTethering;
    /**
     * Cached AP-enabled flag, seeded in setContext and then driven by broadcasts: true on enabling
     * or enabled, false on disabled or failed, unchanged on disabling.
     */
    private volatile boolean mWifiApEnabled;
    private static MirrorWifiManager instance;
    private Context mContext;
    private WifiManager mWifiManager;
    /**
     * These values are matched both against the AP state extra in the receiver and against
     * getWifiApState() in setWifiApEnabled.
     */
    public static final int WIFI_AP_STATE_DISABLING = 10;
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_ENABLED = 13;
    public static final int WIFI_AP_STATE_FAILED = 14;

    /**
     * Used only to guard creation of the single instance.
     */
    private static final Object mLock = new Object();

    private MirrorWifiManager() {

    }

    /**
     * The second null check inside the lock keeps two first callers that race past the outer check
     * from each creating an instance.
     */
    public static MirrorWifiManager getInstance() {
        if (instance == null) {
            synchronized (mLock) {
                if (instance == null) {
                    instance = new MirrorWifiManager();
                }
            }
        }
        return instance;
    }

    /**
     * Order matters: the WifiManager must be cached before its AP state is read, and
     * observeWifiManager needs both mContext and mWifiManager, since the soft AP callback manager
     * is built from the cached WifiManager.
     */
    public void setContext(Context context) {
        this.mContext = context;
        MirrorPermissionManager.getInstance().setContext(context);
        ensureWifiManagerNotNull();
        updateWifiApEnabledState(mWifiManager.isWifiApEnabled());
        observeWifiManager();
        MarshWifiManager.getInstance().setContext(context);
    }

    /**
     * Reads mContext, so it only works after setContext has stored a context.
     */
    private void ensureWifiManagerNotNull() {
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        }
    }

    public boolean setWifiEnabled(boolean enabled) {
        ensureWifiManagerNotNull();
        return mWifiManager.setWifiEnabled(enabled);
    }

    /**
     * True means a configuration was found and passed to setWifiApConfiguration. False when
     * getWifiApConfiguration, including its reflective fallback, yields null. That call also fills
     * mWifiManager before it is used here.
     */
    public boolean setWifiSoftApBand(int band) {
        WifiConfiguration config = getWifiApConfiguration();
        if (config != null) {
            config.apBand = band;
            mWifiManager.setWifiApConfiguration(config);
            return true;
        }
        return false;
    }

    //返回客户端白名单列表
    public List<String> softApGetClientWhiteList() {
        ensureWifiManagerNotNull();
        Class clazz = mWifiManager.getClass();
        try {
            // The method is looked up among those declared on the runtime class of the
            // WifiManager. If it is absent, getDeclaredMethod throws, the catch below logs it, and
            // null is returned.
            Method method = clazz.getDeclaredMethod("softApGetClientWhiteList");
            if (method == null) {
                return null;
            }
            Log.d("wifi", "reflect wifi softApGetClientWhiteList method exist ");
            // The cast is unchecked, so the element type is only tested when a caller reads an
            // element.
            List<String> blockedStationList = (List<String>) method.invoke(mWifiManager);
            Log.d("wifi", "reflect wifi softApGetClientWhiteList: " + blockedStationList);
            return blockedStationList;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("wifi", "reflect wifi softApGetClientWhiteList exception: " + e.getMessage());
        }
        return null;
    }

    //返回被阻塞的站点列表，即黑名单列表
    public List<String> softApGetBlockedStationsDetail() {
        ensureWifiManagerNotNull();
        Class clazz = mWifiManager.getClass();
        try {
            // Same reflective pattern as the whitelist call: a missing method or a failing
            // invocation ends in the catch and a null result.
            Method method = clazz.getDeclaredMethod("softApGetBlockedStationsDetail");
            if (method == null) {
                return null;
            }
            Log.d("wifi", "reflect wifi softApGetBlockedStationsDetail method exist ");
            List<String> blockedStationList = (List<String>) method.invoke(mWifiManager);
            Log.d("wifi", "reflect wifi softApGetBlockedStationsDetail: " + blockedStationList);
            return blockedStationList;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("wifi", "reflect wifi softApGetBlockedStationsDetail exception: " + e.getMessage());
        }
        return null;
    }


    /**
     * Wifi是否打开
     */
    public boolean isWifiEnable() {
        ensureWifiManagerNotNull();
        return mWifiManager.isWifiEnabled();
    }

    /**
     * 返回wifi的开关状态
     */
    public int getWifiState() {
        ensureWifiManagerNotNull();
        return mWifiManager.getWifiState();
    }

    /**
     * 返回wifi Ap的打开状态
     */
    public boolean isWifiApEnabled() {
        // Returns the cached flag without asking the service, so it reflects the last broadcast or
        // update call rather than the live state.
        return mWifiApEnabled;
    }

    /**
     * Public, so callers can overwrite the cached flag. The next AP state broadcast sets it again.
     */
    public void updateWifiApEnabledState(boolean enable) {
        this.mWifiApEnabled = enable;
        Log.d("wifi", "updateWifiApEnabledState: " + enable);
    }

    /**
     * 返回wifi Ap的状态
     */
    public int getWifiApState() {
        ensureWifiManagerNotNull();
        return mWifiManager.getWifiApState();
    }

    /**
     * Falls back to channel 1 when no AP configuration can be read.
     */
    public int getWifiApChannel() {
        WifiConfiguration config = getWifiApConfiguration();
        if (config != null) {
            return config.apChannel;
        }
        return 1;
    }



    //默认的wifi mac地址
    private byte[] hw_addr = new byte[]{(byte) 0x94, (byte) 0xE0, (byte) 0xD6, (byte) 0x7D, (byte) 0x6A, (byte) 0x04};

    /**
     * Parses each colon-separated part as base-16 and narrows it to a byte. For example, "0A"
     * gives 10, and "F0" gives 240, which byteValue turns into -16. A string that is empty or
     * null, or that does not have exactly six parts, returns the default array.
     */
    public byte[] getWifiHardwareAddress() {
        String wifiMacString = getWifiMacAddress();
        if (!TextUtils.isEmpty(wifiMacString)) {
            Log.d("wifi", "wifi mac address: " + wifiMacString);

            wifiMacString = wifiMacString.trim();
            String[] array = wifiMacString.split(":");
            if (array != null && array.length == 6) {
                byte[] wifi_addr = new byte[6];
                for (int i = 0; i < array.length; i++) {
                    wifi_addr[i] = Integer.valueOf(array[i], 16).byteValue();
                }
                return wifi_addr;
            }

        }

        return hw_addr;

    }

    /**
     * Scans all network interfaces for the one named wlan0 and formats its hardware address. It
     * returns "" when there is no such interface, when the address is null, or when enumeration
     * throws.
     */
    private String getMacFromHardware() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equals("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder macBuilder = new StringBuilder();
                // With a Byte argument, %02X prints the unsigned 8-bit value, so (byte) 0xFF
                // becomes "FF" and 0x0A becomes "0A". Each part gets a trailing colon, so {0x0A,
                // 0xFF} builds "0A:FF:".
                for (Byte b : macBytes) {
                    macBuilder.append(String.format("%02X:", b));
                }

                // Drops the trailing colon, turning "0A:FF:" into "0A:FF". An empty address array
                // leaves the builder empty, so nothing is deleted and "" is returned.
                if (!TextUtils.isEmpty(macBuilder)) {
                    macBuilder.deleteCharAt(macBuilder.length() - 1);
                }
                return macBuilder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Runs a shell cat of the sysfs address file and keeps only the first output line, trimmed.
     * The result is null when the command prints nothing or when an IOException is thrown.
     */
    private String getMacAddress() {
        String macSerial = null;
        String str = "";
        Process pp = null;
        try {
            pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            // The loop runs at most until the first non-null line; if the first read returns null,
            // str becomes null and the loop ends with macSerial still null.
            for (; null != str; ) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // destroy() also closes the process's streams.
            if (pp != null) {
                pp.destroy();
            }
        }
        return macSerial;
    }

    /**
     * Looks up its own WifiManager instead of the cached field, and returns null when the
     * connection info is null or getConnectionInfo throws.
     */
    private String getMacDefault() {
        String mac = "";
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        WifiInfo info = null;
        try {
            info = wifi.getConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (info == null) {
            return null;
        }
        mac = info.getMacAddress();
        if (!TextUtils.isEmpty(mac)) {
            // Upper-cases with a fixed English locale so the hex letters map the same way whatever
            // the device's default locale is.
            mac = mac.toUpperCase(Locale.ENGLISH);
        }
        return mac;
    }

    /**
     * Picks the source by SDK level: the connection info below M, the sysfs read from M up to N,
     * and the wlan0 interface from N on. The last two branches call the same method. The result
     * can be null or "", and getWifiHardwareAddress's emptiness check covers both.
     */
    private String getWifiMacAddress() {
        String mac = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mac = getMacDefault();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mac = getMacAddress();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            mac = getMacFromHardware();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mac = getMacFromHardware();
        }
        return mac;
    }

    /**
     * 获得WifiAP的配置
     */
    public WifiConfiguration getWifiApConfiguration() {
        WifiConfiguration wifiConfig = null;
        ensureWifiManagerNotNull();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {//7.0之前
            try {
                wifiConfig = mWifiManager.getWifiApConfiguration();

                // Dereferences the configuration just to log its channel. If the configuration is
                // null, the exception is caught, wifiConfig stays null, and the reflective
                // fallback below runs.
                int apChannel = wifiConfig.apChannel;
                Log.d("wifi", "ap channel: " + apChannel);

            } catch (Exception e) {
                Log.e("wifi", "getWifiApConfiguration before 7.0 exception: " + e.getMessage());
            }
        } else {
            try {
                wifiConfig = mWifiManager.getWifiApConfiguration();
            } catch (Exception e) {
                Log.e("wifi", "getWifiApConfiguration after 7.0 exception: " + e.getMessage());
            }
        }

        // The fallback can itself return null, so callers of this method still need their own null
        // check.
        if (wifiConfig == null) {
            wifiConfig = getWifiApConfigurationByReflect();
        }
        return wifiConfig;
    }


    /**
     * Invokes the method by name with the MAC string and returns its Boolean result. A failed
     * lookup or invocation logs the error and returns false.
     */
    public boolean softApBlockStation(String mac) {
        ensureWifiManagerNotNull();
        Class clazz = mWifiManager.getClass();
        try {
            Method method = clazz.getDeclaredMethod("softApBlockStation", String.class);
            if (method == null) {
                return false;
            }
            Boolean ret = (Boolean) method.invoke(mWifiManager, mac);
            Log.d("wifi", "reflect softApBlockStation: " + ret);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("wifi", "reflect softApBlockStation exception: " + e.getMessage());
        }
        return false;
    }


    /**
     * Mirrors softApBlockStation for the unblock call, with the same false result on any
     * reflective failure.
     */
    public boolean softApUnblockStation(String mac) {
        ensureWifiManagerNotNull();
        Class clazz = mWifiManager.getClass();
        try {
            Method method = clazz.getDeclaredMethod("softApUnblockStation", String.class);
            if (method == null) {
                return false;
            }
            Boolean ret = (Boolean) method.invoke(mWifiManager, mac);
            Log.d("wifi", "reflect softApUnblockStation: " + ret);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("wifi", "reflect softApUnblockStation exception: " + e.getMessage());
        }
        return false;
    }


    /**
     * Calls setWifiApEnabled by name with the configuration and flag, returning false when the
     * lookup or call throws.
     */
    private boolean setWifiApEnabledByReflect(final WifiConfiguration wifiConfig, final boolean enabled) {
        ensureWifiManagerNotNull();
        Class clazz = mWifiManager.getClass();
        try {
            Method method = clazz.getDeclaredMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            if (method == null) {
                return false;
            }
            Boolean ret = (Boolean) method.invoke(mWifiManager, wifiConfig, enabled);
            Log.d("wifi", "reflect setWifiApEnabledByReflect: " + ret);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("wifi", "reflect setWifiApEnabledByReflect exception: " + e.getMessage());
        }
        return false;
    }


    /**
     * Logging the SSID dereferences the result, so a null configuration throws inside the try, is
     * caught, and null is returned.
     */
    private WifiConfiguration getWifiApConfigurationByReflect() {
        ensureWifiManagerNotNull();
        Class clazz = mWifiManager.getClass();
        try {
            Method method = clazz.getDeclaredMethod("getWifiApConfiguration");
            if (method == null) {
                return null;
            }
            WifiConfiguration config = (WifiConfiguration) method.invoke(mWifiManager);
            Log.d("wifi", "reflect wifi SSID: " + config.SSID);
            return config;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("wifi", "reflect wifi config exception: " + e.getMessage());
        }
        return null;
    }




    /**
     * 开启或关闭热点
     */
    public boolean setWifiApEnabled(final WifiConfiguration wifiConfig, final boolean enabled) {
        ensureWifiManagerNotNull();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {//7.0之前
            // Below N the configuration and flag go to MarshWifiManager. From N on, wifiConfig is
            // not used and the tethering service is driven instead.
            return MarshWifiManager.getInstance().setWifiApEnabled(wifiConfig, enabled);
        } else {
            Log.d("wifi", "getWifiApState(): " + getWifiApState());
            // A stop request always passes. Because && binds tighter than ||, a start runs when
            // the AP is disabled with no tethering start pending, or whenever the AP is in the
            // failed state. In every other state nothing is started, yet true is still returned.
            if (!enabled || !isWifiTethering() && getWifiApState() == WIFI_AP_STATE_DISABLED ||
                        getWifiApState() == WIFI_AP_STATE_FAILED) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (enabled) {
                        // The permission check depends on the app's target SDK, not on the
                        // device's. When WRITE_SETTINGS is missing, a request is made and false is
                        // returned without starting anything, so the caller has to call again
                        // after the grant.
                        int targetSdkVersion = mContext.getApplicationInfo().targetSdkVersion;
                        Log.d("wifi", "targetSdkVersion is: " + targetSdkVersion);
                        if (targetSdkVersion >= Build.VERSION_CODES.M) {
                            if (!MirrorPermissionManager.getInstance().hasWriteSettingsPermission()) {
                                Log.d("wifi", "dont have android.permission.WRITE_SETTINGS permission");
                                MirrorPermissionManager.getInstance().applyWriteSettingsPermission();//未申请权限，则申请一下
                                return false;
                            }
                        }
                        Log.d("wifi", "meet condition,then startTethering ");
                        // The result arrives later through the callback, so returning true only
                        // means the request was made, not that the hotspot is up.
                        connectivityManager.startTethering(ConnectivityManager.TETHERING_WIFI, true, new ConnectivityManager.OnStartTetheringCallback() {
                            @Override
                            public void onTetheringFailed() {
                                super.onTetheringFailed();
                                Log.d("wifi", "onTetheringFailed");
                                setWifiTethering(false);
                            }

                            @Override
                            public void onTetheringStarted() {
                                super.onTetheringStarted();
                                Log.d("wifi", "onTetheringStarted");
                                setWifiTethering(true);
                            }
                        });
                    } else {
                        // The stop request does not touch either flag; the AP state broadcasts
                        // that follow update them.
                        connectivityManager.stopTethering(ConnectivityManager.TETHERING_WIFI);
                    }

            }
            return true;
        }

    }

    /**
     * Copy-on-write, so each dispatch loop walks a snapshot, and a listener added or removed
     * during dispatch does not disturb the iteration in progress.
     */
    private CopyOnWriteArrayList<MirrorWifiTool> mMirrorWifiToolList = new CopyOnWriteArrayList<MirrorWifiTool>();
    private WifiTetherSoftApManager mWifiTetherSoftApManager;
    /**
     * Last state reported by the soft AP callback. It starts at 0, so client events are dropped
     * until the callback reports the enabled state.
     */
    private int mSoftApState;

    protected CopyOnWriteArrayList<MirrorWifiTool> getMirrorWifiToolList() {
        return this.mMirrorWifiToolList;
    }

    /**
     * 设置AP状态的监听
     */
    public boolean setMirrorWifiTool(MirrorWifiTool mirrorWifiTool) {
        // Returns false for null or for a listener that is already registered, so each listener is
        // called at most once per event.
        if (mirrorWifiTool != null && !mMirrorWifiToolList.contains(mirrorWifiTool)) {
            mMirrorWifiToolList.add(mirrorWifiTool);
            return true;
        }
        return false;
    }

    /**
     * 取消AP状态的监听
     */
    public boolean removeMirrorWifiTool(MirrorWifiTool mirrorWifiTool) {
        // Returns false when the listener is null or was never registered.
        if (mirrorWifiTool != null && mMirrorWifiToolList.contains(mirrorWifiTool)) {
            mMirrorWifiToolList.remove(mirrorWifiTool);
            return true;
        }
        return false;
    }

    /**
     * Registers a receiver for three actions. From P on, and only on builds whose property is
     * accepted by isSupportSoftAp, it also registers a soft AP callback. Any Throwable from that
     * step is logged, so setContext still finishes with the receiver in place.
     */
    private void observeWifiManager() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        Receiver receiver = new Receiver();
        mContext.registerReceiver(receiver, filter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                if (isSupportSoftAp()) {
                    initWifiTetherSoftApManager();
                }
            } catch (Throwable throwable) {
                Log.d("wifi", "softApCallback: " + throwable.getMessage());
            }
        }
    }

    private boolean isSupportSoftAp() {
        // Reads a system property with an empty default, which matches none of the values below.
        // Only the five listed values return true.
        String customerId = MirrorSystemProperties.getSystemProperty("sys.suding.custom", "");
        if ("nwd".equals(customerId)
                || "tengshi".equals(customerId)
                || "dingwei".equals(customerId)
                || "kesaiwei".equals(customerId)
                || "xinlian".equals(customerId)) {
            return true;
        }
        return false;
    }

    private void initWifiTetherSoftApManager() {
        mWifiTetherSoftApManager = new WifiTetherSoftApManager(mWifiManager,
                new WifiTetherSoftApManager.WifiTetherSoftApCallback() {
                    public void onStateChanged(int state, int failureReason) {
                        // The state is stored before listeners run, so the client-event gates
                        // below see the latest state.
                        mSoftApState = state;
                        Log.d("wifi", "WifiTetherSoftApCallback,onStateChanged,state: " + state + "  failureReason: " + failureReason);
                        for (MirrorWifiTool tool : mMirrorWifiToolList) {
                            tool.onSoftApStateChanged(state, failureReason);
                        }
                    }

                    public void onNumClientsChanged(int numClients) {
                        Log.d("wifi", "WifiTetherSoftApCallback,onNumClientsChanged,numClients: " + numClients);
                        // Client-count and station events go to listeners only while the last
                        // state equals WifiManager.WIFI_AP_STATE_ENABLED. With any other stored
                        // state, including the initial 0, they are dropped after logging.
                        if (mSoftApState == WifiManager.WIFI_AP_STATE_ENABLED) {
                            for (MirrorWifiTool tool : mMirrorWifiToolList) {
                                tool.onSoftApNumClientsChanged(numClients);
                            }
                        }
                    }

                    @Override
                    public void onStaConnected(String staLastIp, int numClients) {
                        Log.d("wifi", "WifiTetherSoftApCallback,onStaConnected: " + staLastIp + "  " + numClients);
                        if (mSoftApState == WifiManager.WIFI_AP_STATE_ENABLED) {
                            for (MirrorWifiTool tool : mMirrorWifiToolList) {
                                tool.onStaConnected(staLastIp, numClients);
                            }
                        }
                    }

                    @Override
                    public void onStaDisconnected(String staLastIp, int numClients) {
                        Log.d("wifi", "WifiTetherSoftApCallback,onStaDisconnected: " + staLastIp + "  " + numClients);
                        if (mSoftApState == WifiManager.WIFI_AP_STATE_ENABLED) {
                            for (MirrorWifiTool tool : mMirrorWifiToolList) {
                                tool.onStaDisconnected(staLastIp, numClients);
                            }
                        }
                    }
                }
        );
        if (mWifiTetherSoftApManager != null) {
            // The callback only takes effect once it is registered here; the constructor alone
            // does not register it.
            mWifiTetherSoftApManager.registerSoftApCallback();
        }
    }


    private class Receiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("MirrorWifiManager", "onReceive action: " + action);
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra defaults to 0, and that value is passed to listeners unchanged.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                for (MirrorWifiTool tool : mMirrorWifiToolList) {
                    tool.wifiSwitchState(state);
                }
            } else if (WifiManager.WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE, 0);
                switch (state) {
                    case WIFI_AP_STATE_DISABLING:
                        // The disabling state changes no flag, but listeners are still notified
                        // after the switch.
                        break;
                    case WIFI_AP_STATE_DISABLED:
                        setWifiTethering(false);
                        updateWifiApEnabledState(false);
                        break;
                    case WIFI_AP_STATE_ENABLING:
                        updateWifiApEnabledState(true);
                        break;
                    case WIFI_AP_STATE_ENABLED:
                        // Once the AP is up, the tethering flag is cleared while the enabled flag
                        // stays true.
                        setWifiTethering(false);
                        updateWifiApEnabledState(true);

                        break;
                    case WIFI_AP_STATE_FAILED:
                        setWifiTethering(false);
                        updateWifiApEnabledState(false);
                        // The extra defaults to -1 when absent. Only the general and no-channel
                        // failures are logged, and neither changes the state handling.
                        int errCode = intent.getIntExtra("wifi_ap_error_code", -1);
                        if (errCode == WifiManager.SAP_START_FAILURE_GENERAL) {
                            Log.d("wifi", " open ap failed: " + "All other reasons for AP start failure besides " + "{#SAP_START_FAILURE_NO_CHANNEL}");
                        } else if (errCode == WifiManager.SAP_START_FAILURE_NO_CHANNEL) {
                            Log.d("wifi", "open ap failed:  no legal channel exists on user selected band due to regulatory constraints");
                        }
                        break;
                    default:
                        break;
                }
                // Each listener receives the raw AP state for every such broadcast, including
                // values the switch ignores, after the flags have already been updated.
                for (MirrorWifiTool mirrorWifiTool : mMirrorWifiToolList) {
                    mirrorWifiTool.wifiAPSwitchState(state);
                }
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                // Supplicant changes are only logged and are not passed to listeners.
                Log.d("wifi", "SUPPLICANT_STATE_CHANGED_ACTION");
            }
        }
    }


    /**
     * Logs on every read, including the reads made inside setWifiApEnabled.
     */
    public boolean isWifiTethering() {
        Log.d("wifi", "isWifiTethering: " + mWifiTethering);
        return this.mWifiTethering;
    }

    private void setWifiTethering(boolean enabled) {
        this.mWifiTethering = enabled;
    }



    public List<SolfApClient> getSoftApClientsNumber() {
        List<SolfApClient> clientList = new ArrayList<>();
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader("/proc/net/arp");
            br = new BufferedReader(fr);
            String line = null;
            while ((line = br.readLine()) != null) {
                Log.d("wifi", "getSoftApClientsNumber: " + line);
                // 跳过表头
                if (line.contains("IP") || line.contains("HW")) continue;

                String[] array = line.split(" +");
                if (null != array && 0 < array.length) {
                    boolean isApClient = false;
                    SolfApClient cli = new SolfApClient();
                    for (int i = 0; i < array.length; i++) {
                        String item = array[i].trim();
                        switch (i) {
                            case 0:
                                cli.setIpAddress(item);
                                if (!item.startsWith("192.168.0")) {
                                    isApClient = true;
                                }
                                break;
                            case 1:
                                cli.setHwType(item);
                                break;
                            case 3:
                                cli.setHwAddress(item);
                                break;
                            case 5:
                                cli.setDevice(item);
                                break;
                            default:
                                break;
                        }
                    }
                    Log.d("wifi", "ap clients: " + cli.toString());

                    if (isApClient) {
                        clientList.add(cli);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the BufferedReader also closes the FileReader it wraps; errors from
                // either close are ignored.
                if (br != null) {
                    br.close();
                }
                if (fr != null) {
                    fr.close();
                }
            } catch (Exception e) {
            }
        }

        Log.d("wifi", "current softap clients num: " + clientList.size());

        return clientList;
    }

    /**
     * Returns true only when the 5 GHz band is supported and a country code is set. mWifiManager is
     * read without initialising it, so before setContext the exception is caught and false is
     * returned.
     */
    public boolean is5GhzBandSupported() {
        try {
            String countryCode = mWifiManager.getCountryCode();
            if (mWifiManager.is5GHzBandSupported() && countryCode != null) {
                Log.d("wifi", "is5GhzBandSupported true");
                return true;
            }
            Log.d("wifi", "is5GhzBandSupported false");
            return false;
        } catch (Exception e) {
            Log.d("wifi", "is5GhzBandSupported false: " + e.getMessage());
            Log.d("wifi", "is5GhzBandSupported false");
        }
        return false;
    }

    /**
     * 开启5G频段
     */
    public boolean switchWifiTo5GhzBand() {
        // Proceeds when either the API check or the build property reports 5 GHz support. It
        // returns false when the band is already 5 GHz. Otherwise it sets the open auth algorithm
        // bit and the 5 GHz band and saves the configuration. A null configuration throws inside
        // the try, so the result is false.
        ensureWifiManagerNotNull();
        try {
            if (is5GhzBandSupported() || isSupport5Ghz()) {
                WifiConfiguration config = getWifiApConfiguration();
                int band = config.apBand;
                if (band == WifiConfiguration.AP_BAND_5GHZ) {
                    return false;
                }
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.apBand = WifiConfiguration.AP_BAND_5GHZ;
                mWifiManager.setWifiApConfiguration(config);
                Log.d("wifi", "switchWifiTo5GhzBand");
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isSupport5Ghz() {
        // The default is "false", and only the exact string "true" counts as support.
        String val = MirrorSystemProperties.getSystemProperty("ro.softap.sup_sprd.support5G", "false");
        Log.d("wifi", "isSupport5Ghz: " + "true".equals(val));
        return "true".equals(val);
    }

}
