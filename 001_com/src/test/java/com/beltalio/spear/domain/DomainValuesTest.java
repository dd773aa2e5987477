package com.beltalio.spear.domain;

import com.beltalio.spear.domain.dto.HostIsolationDTO;
import com.beltalio.spear.domain.model.IpAddressGroup;
import com.beltalio.spear.domain.model.PortStatus;
import com.beltalio.spear.utils.SetUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.util.ip.*;
import org.junit.Test;

import static org.junit.Assert.*;

/** Network groups (tree choice, isolation matching), port-set changes, the isolation DTO. */
public class DomainValuesTest {

    private static IpAddressGroup group(String ip, String mask) {
        return new IpAddressGroup(IpAddress.valueOf(ip), IpAddress.valueOf(mask));
    }

    @Test
    public void groupContainsAddressesOfItsNetworkAndIsEqualByValue() {
        IpAddressGroup net = group("10.1.0.0", "255.255.0.0");
        assertTrue(net.contains(IpAddress.valueOf("10.1.200.7")));
        assertFalse(net.contains(IpAddress.valueOf("10.2.0.1")));

        IpAddressGroup single = group("10.1.0.5", "255.255.255.255");
        assertTrue(single.isSingleAddress());
        assertTrue(single.contains(IpAddress.valueOf("10.1.0.5")));
        assertFalse(single.contains(IpAddress.valueOf("10.1.0.6")));
        assertEquals(net, group("10.1.0.0", "255.255.0.0"));
        assertEquals(net.hashCode(), group("10.1.0.0", "255.255.0.0").hashCode());
        assertNotEquals(net, group("10.1.0.0", "255.255.255.0"));
    }

    @Test
    public void portWhoseBlockingKindChangesIsBothRemovedAndAdded() {
        PortStatus toRouter = new PortStatus(BigPortNumber.bpn(3), false, true);
        PortStatus total = new PortStatus(BigPortNumber.bpn(3), true, false);
        PortStatus same = new PortStatus(BigPortNumber.bpn(5), true, false);
        assertEquals(SetUtils.of(toRouter), SetUtils.difference(SetUtils.of(toRouter, same), SetUtils.of(total, same)));
        assertEquals(SetUtils.of(total), SetUtils.difference(SetUtils.of(total, same), SetUtils.of(toRouter, same)));
    }

    @Test
    public void isolationListedByTheApiIsReadBackAndHomoNetworkIsOneNetwork() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        HostIsolationDTO dto = mapper.readValue("{\"id\":4,\"x\":7,\"y\":7,\"isolation\":true}", HostIsolationDTO.class);
        // Read back with unknown properties failing, so a written "homoNetwork" would break this.
        HostIsolationDTO back = mapper.readValue(mapper.writeValueAsString(dto), HostIsolationDTO.class);
        assertEquals(dto, back);
        assertTrue(back.isHomoNetwork());
        back.setY(8L);
        assertFalse(back.isHomoNetwork());
    }
}
