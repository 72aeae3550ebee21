/*
 * Plain holder for the fields of one ARP-table row, filled through setters.
 */
package org.cyveria.mirror.support.wifi;

/**
 * /proc/net/arp中的一行
 */
public class SolfApClient {
    private String mIpAddress;
    private String mHwType;
    private String mHwAddress;
    private String mDevice;

    public void setIpAddress(String ipAddress) {
        this.mIpAddress = ipAddress;
    }

    public void setHwType(String hwType) {
        this.mHwType = hwType;
    }

    public void setHwAddress(String hwAddress) {
        this.mHwAddress = hwAddress;
    }

    public void setDevice(String device) {
        this.mDevice = device;
    }

    /**
     * There are no getters, so this string is the only way to read the fields; the test checks a
     * client by finding its IP and hardware address in it.
     */
    @Override
    public String toString() {
        return "SolfApClient{ipAddress=" + mIpAddress + ", hwType=" + mHwType
                + ", hwAddress=" + mHwAddress + ", device=" + mDevice + "}";
    }
}
