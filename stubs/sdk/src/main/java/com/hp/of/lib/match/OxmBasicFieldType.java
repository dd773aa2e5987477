// Stand-in of the controller SDK type OxmBasicFieldType, written from the program's calls.
package com.hp.of.lib.match;

/** The OpenFlow 1.3 OXM basic match field types, in wire-code order. */
public enum OxmBasicFieldType {
    IN_PORT, IN_PHY_PORT, METADATA, ETH_DST, ETH_SRC, ETH_TYPE, VLAN_VID, VLAN_PCP, IP_DSCP, IP_ECN, IP_PROTO,
    IPV4_SRC, IPV4_DST, TCP_SRC, TCP_DST, UDP_SRC, UDP_DST, SCTP_SRC, SCTP_DST, ICMPV4_TYPE, ICMPV4_CODE,
    ARP_OP, ARP_SPA, ARP_TPA, ARP_SHA, ARP_THA, IPV6_SRC, IPV6_DST, IPV6_FLABEL, ICMPV6_TYPE, ICMPV6_CODE,
    IPV6_ND_TARGET, IPV6_ND_SLL, IPV6_ND_TLL, MPLS_LABEL, MPLS_TC, MPLS_BOS, PBB_ISID, TUNNEL_ID, IPV6_EXTHDR
}
