package com.obvabex.gattsdk.gatt.runnable.bean;

/**
 * Intent: 读取的数据
 */

public class ReadObvabexData extends BaseObvabexData {
    /**
     * Setter for the flag that parseData receives through the ReadObvabexData argument.
     */
    public void setDevideStates(boolean devideStates) {
        this.devideStates = devideStates;
    }

    /**
     * False until set.
     */
    private boolean devideStates = false;

    public boolean getDevideStates() {
        return devideStates;
    }

    public ReadObvabexData(byte[] aData, String aMacAddress, String aName) {
        super(aData, aMacAddress, aName);
    }

}
