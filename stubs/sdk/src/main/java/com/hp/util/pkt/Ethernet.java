// Stand-in of the controller SDK type Ethernet, written from the program's calls.
package com.hp.util.pkt;

import com.hp.util.ip.EthernetType;
import com.hp.util.ip.MacAddress;

public class Ethernet implements Protocol {
    /** vlanId() of an untagged frame; Builder.vlanId(NO_VLAN) builds an untagged frame. */
    static final int NO_VLAN = 0;

    final MacAddress dstAddr;
    final MacAddress srcAddr;
    final EthernetType type;    // null: taken from the next layer when encoding
    final int vlanId;
    final int vlanPriority;
    final boolean vlanDei;
    final SnapId snapId;        // null or (0,0): no LLC/SNAP header

    private Ethernet(Builder b) {
        dstAddr = b.dstAddr;
        srcAddr = b.srcAddr;
        type = b.type;
        vlanId = b.vlanId;
        vlanPriority = b.vlanPriority;
        vlanDei = b.vlanDei;
        snapId = b.snapId;
    }

    @Override
    public ProtocolId id() {
        return ProtocolId.ETHERNET;
    }

    public MacAddress dstAddr() {
        return dstAddr;
    }

    public MacAddress srcAddr() {
        return srcAddr;
    }

    public int vlanId() {
        return vlanId;
    }

    boolean hasSnap() {
        return snapId != null && (snapId.oui != 0 || snapId.pid != 0);
    }

    @Override
    public String toString() {
        return "Ethernet: dst=" + dstAddr + " src=" + srcAddr + " type=" + type
                + (vlanId != NO_VLAN ? " vlan=" + vlanId + " pri=" + vlanPriority + " dei=" + vlanDei : "")
                + (hasSnap() ? " snap=" + snapId : "");
    }

    public static class SnapId {
        final int oui;
        final int pid;

        public SnapId(int oui, int pid) {
            this.oui = oui;
            this.pid = pid;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SnapId && ((SnapId) o).oui == oui && ((SnapId) o).pid == pid;
        }

        @Override
        public int hashCode() {
            return oui * 65536 + pid;
        }

        @Override
        public String toString() {
            return String.format("%06x/%04x", oui, pid);
        }
    }

    public static class Builder {
        private MacAddress dstAddr = MacAddress.valueOf(new byte[6]);
        private MacAddress srcAddr = MacAddress.valueOf(new byte[6]);
        private EthernetType type;
        private int vlanId = NO_VLAN;
        private int vlanPriority;
        private boolean vlanDei;
        private SnapId snapId;

        public Builder() {
        }

        public Builder(Ethernet e) {
            dstAddr = e.dstAddr;
            srcAddr = e.srcAddr;
            type = e.type;
            vlanId = e.vlanId;
            vlanPriority = e.vlanPriority;
            vlanDei = e.vlanDei;
            snapId = e.snapId;
        }

        public Builder dstAddr(MacAddress dstAddr) {
            this.dstAddr = dstAddr;
            return this;
        }

        public Builder srcAddr(MacAddress srcAddr) {
            this.srcAddr = srcAddr;
            return this;
        }

        public Builder type(EthernetType type) {
            this.type = type;
            return this;
        }

        public Builder vlanId(int vlanId) {
            if (vlanId < 0 || vlanId > 4095) {
                throw new IllegalArgumentException("VLAN id out of range: " + vlanId);
            }
            this.vlanId = vlanId;
            return this;
        }

        Builder vlanPriority(int vlanPriority) {
            this.vlanPriority = vlanPriority;
            return this;
        }

        public Builder vlanDei(boolean vlanDei) {
            this.vlanDei = vlanDei;
            return this;
        }

        public Builder snapId(SnapId snapId) {
            this.snapId = snapId;
            return this;
        }

        public Ethernet build() {
            return new Ethernet(this);
        }
    }
}
