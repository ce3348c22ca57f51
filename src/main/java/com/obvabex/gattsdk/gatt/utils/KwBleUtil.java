/*
 * Keeps a list of accepted device names, seeded with "MyRemote", and reports whether a given name
 * matches one of them. addName and removeName edit that list; the vendor ID, product ID and
 * name-limit flag are fixed values that are only read through getters.
 */
package com.obvabex.gattsdk.gatt.utils;

import java.util.ArrayList;

public class KwBleUtil {

    public boolean addName(String name) {
        if (name != null) {
            deviceNames.add(name);
            return true;
        }
        return false;
    }

    //厂商 ID
    private int vid = 0x5D;
    //产品 ID
    private int pid = 0x01;

    public int getPid() {
        return pid;
    }

    public int getVid() {
        return vid;
    }

    private ArrayList<String> deviceNames = new ArrayList<>();
    private boolean isLimitDeviceName = true;//默认限定设备名

    public KwBleUtil() {
        deviceNames.add("MyRemote");
    }

    public boolean isKwBLEDevice(String devicename) {
        if (devicename == null) {
            return false;
        }
        if (devicename.equalsIgnoreCase("")) {
            return false;
        }

        //设备名相同时返回true
        for (int i = 0; i < deviceNames.size(); i++) {
            if (deviceNames.get(i) != null) {
                // Both sides are trimmed and compared ignoring case, so " myremote " matches
                // "MyRemote"; null entries in the list are skipped.
                if (devicename.trim().equalsIgnoreCase(deviceNames.get(i).trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isLimitDeviceName() {
        return isLimitDeviceName;
    }

    public boolean removeName(String name) {
        if (name != null) {
            // Removal uses exact, case-sensitive equality, unlike the match above, and still
            // returns true when the name was not in the list.
            deviceNames.remove(name);
            return true;
        }
        return false;
    }

}
