// Test of the stand-in flow-class registry (com.hp.of.ctl.prio.FlowClassRegistry).
package com.hp.of.ctl.prio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.of.ctl.FlowClassRegistrator;
import com.hp.of.lib.match.OxmBasicFieldType;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class FlowClassRegistryTest {
    private static final long LOW_48 = 0xFFFFFFFFFFFFL;

    private final FlowClassRegistry registry = new FlowClassRegistry();

    private FlowClass register(String id, String[] higher, String[] lower) {
        return registry.register(new FlowClassRegistrator(id, "pw", id).actions(FlowClass.ActionClass.DROP)
                .fields(OxmBasicFieldType.IN_PORT).higherIds(higher).lowerIds(lower));
    }

    @Test
    public void outOfOrderClassesRespectConstraints() {
        // wanted order: a > b > c > d; registered as c, a, d, b, each naming only some of the others
        FlowClass c = register("c", new String[] {"com.hp.sdn.bddp.steal", "b"}, new String[] {"com.hp.sdn.ip.normal"});
        FlowClass a = register("a", new String[0], new String[] {"b", "c", "d"});
        FlowClass d = register("d", new String[] {"c"}, new String[0]);
        int cBefore = c.actualPriority();
        FlowClass b = register("b", new String[] {"a"}, new String[] {"c"});

        assertTrue(a.actualPriority() > b.actualPriority());
        assertTrue(b.actualPriority() > c.actualPriority());
        assertTrue(c.actualPriority() > d.actualPriority());
        assertNotEquals("priority of an earlier class follows later registrations", cBefore, c.actualPriority());
        assertEquals(c.actualPriority(), c.priority());

        FlowClass steal = registry.get("com.hp.sdn.bddp.steal");
        String[] bottom = {"com.hp.sdn.normal", "com.hp.sdn.ip.normal", "com.hp.sdn.macgrp.dst", "com.hp.sdn.arp.copy",
                "com.hp.sdn.dhcp.copy", "com.hp.sdn.arp.filter"};
        for (FlowClass fc : new FlowClass[] {a, b, c, d}) {
            assertTrue(steal.actualPriority() > fc.actualPriority());
            for (String id : bottom) {
                assertTrue(fc.actualPriority() > registry.get(id).actualPriority());
            }
        }
        for (FlowClass fc : registry.getAll()) {
            assertTrue(fc.actualPriority() >= 1 && fc.actualPriority() < 59000);
        }
        assertEquals(11, registry.getAll().size());
    }

    @Test
    public void baseCookiesAreDistinctWithLow48BitsZero() {
        register("x", new String[0], new String[] {"y"});
        register("y", new String[0], new String[0]);
        Set<Long> prefixes = new HashSet<>();
        for (FlowClass fc : registry.getAll()) {
            long cookie = fc.baseCookie();
            assertNotEquals(0L, cookie);
            assertEquals(0L, cookie & LOW_48);
            assertTrue(prefixes.add(cookie >>> 48));
        }
        assertTrue(!prefixes.contains(0x7806L) && !prefixes.contains(0x7807L) && !prefixes.contains(0x1181L));
    }

    @Test
    public void unregisterToleratesNullUnknownAndBuiltIns() {
        FlowClass x = register("x", new String[0], new String[0]);
        long cookie = x.baseCookie();
        registry.unregister(null, "pw");
        registry.unregister(registry.get("com.hp.sdn.ip.normal"), "pw");
        assertNotNull(registry.get("com.hp.sdn.ip.normal"));
        registry.unregister(x, "pw");
        assertNull(registry.get("x"));
        registry.unregister(x, "pw");
        assertEquals("cookie stays with the id", cookie, register("x", new String[0], new String[0]).baseCookie());
    }

    @Test(expected = IllegalArgumentException.class)
    public void contradictingConstraintsAreRefused() {
        register("p", new String[0], new String[] {"q"});
        try {
            register("q", new String[0], new String[] {"p"});
        } finally {
            assertNull(registry.get("q"));
        }
    }
}
