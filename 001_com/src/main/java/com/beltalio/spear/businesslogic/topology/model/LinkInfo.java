/*
 * Holds a link's transfer, maximum transfer and load, fixed in the constructor and only read back
 * through getters and toString.
 */
package com.beltalio.spear.businesslogic.topology.model;

public class LinkInfo {

    private long transfer;
    private long maxTransfer;
    /**
     * Stored as given; nothing here derives it from the other two fields.
     */
    private float load;

    public LinkInfo(long transfer, long maxTransfer, float load) {
        this.transfer = transfer;
        this.maxTransfer = maxTransfer;
        this.load = load;
    }

    public long getTransfer() {
        return transfer;
    }

    public long getMaxTransfer() {
        return maxTransfer;
    }

    public float getLoad() {
        return load;
    }

    @Override
    public String toString() {
        return "LinkInfo{" +
                "transfer=" + transfer +
                ", maxTransfer=" + maxTransfer +
                ", load=" + load +
                '}';
    }

}
