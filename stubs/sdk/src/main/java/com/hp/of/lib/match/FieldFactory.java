// Stand-in of the controller SDK type FieldFactory, written from the program's calls.
package com.hp.of.lib.match;

import com.hp.of.lib.ProtocolVersion;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.VlanId;

/** Creates OXM basic match fields; the value class must suit the field type. Masks are kept as given. */
public final class FieldFactory {
    private FieldFactory() {
    }

    public static MatchField createBasicField(ProtocolVersion pv, OxmBasicFieldType type, BigPortNumber port) {
        return field(type, port, null, OxmBasicFieldType.IN_PORT);
    }

    public static MatchField createBasicField(ProtocolVersion pv, OxmBasicFieldType type, MacAddress mac) {
        return type == OxmBasicFieldType.ETH_DST ? new MfbEthDst(mac)
                : field(type, mac, null, OxmBasicFieldType.ETH_SRC);
    }

    public static MatchField createBasicField(ProtocolVersion pv, OxmBasicFieldType type, EthernetType ethType) {
        return field(type, ethType, null, OxmBasicFieldType.ETH_TYPE);
    }

    public static MatchField createBasicField(ProtocolVersion pv, OxmBasicFieldType type, IpProtocol proto) {
        return field(type, proto, null, OxmBasicFieldType.IP_PROTO);
    }

    public static MatchField createBasicField(ProtocolVersion pv, OxmBasicFieldType type, PortNumber port) {
        return field(type, port, null, OxmBasicFieldType.TCP_SRC, OxmBasicFieldType.TCP_DST,
                OxmBasicFieldType.UDP_SRC, OxmBasicFieldType.UDP_DST);
    }

    public static MatchField createBasicField(ProtocolVersion pv, OxmBasicFieldType type, VlanId vlan) {
        return field(type, vlan, null, OxmBasicFieldType.VLAN_VID);
    }

    public static MatchField createBasicField(ProtocolVersion pv, OxmBasicFieldType type, IpAddress ip) {
        return createBasicField(pv, type, ip, null);
    }

    public static MatchField createBasicField(ProtocolVersion pv, OxmBasicFieldType type, IpAddress ip, IpAddress mask) {
        return field(type, ip, mask, OxmBasicFieldType.IPV4_SRC, OxmBasicFieldType.IPV4_DST);
    }

    private static MatchField field(OxmBasicFieldType type, Object value, Object mask, OxmBasicFieldType... allowed) {
        for (OxmBasicFieldType t : allowed) {
            if (t == type) {
                return new MfbBasic(type, value, mask);
            }
        }
        throw new IllegalArgumentException("Field type " + type + " does not take a " + value.getClass().getSimpleName());
    }
}
