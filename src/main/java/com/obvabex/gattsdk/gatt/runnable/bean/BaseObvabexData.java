/*
 * Carries a byte payload for the read and write queues, together with the name and MAC address of
 * its device and a type code.
 */
package com.obvabex.gattsdk.gatt.runnable.bean;

/**
 * Intent: 队列存放数据基类
 */

public class BaseObvabexData {
    private String name;
    private String macAddress;
    private byte[] data;
    /**
     * Starts at -1, outside the two event codes 1 and 2; nothing in this class changes it.
     */
    private int type = -1;
    public final static int TYPE_EVENT_SET_LED_OPEN = 1;
    public final static int TYPE_EVENT_SET_LED_CLOSE = 2;

    public BaseObvabexData(byte[] aData, String aMacAddress, String aName) {
        // The array reference is kept as passed in, so getData returns the caller's array, and
        // later changes to that array show through.
        data = aData;
        macAddress = aMacAddress;
        name = aName;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
