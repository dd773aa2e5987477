// Stand-in of the controller SDK's flow-class bookkeeping, written from the program's calls.
package com.hp.of.ctl.prio;

import com.hp.of.ctl.FlowClassRegistrator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Flow classes of one controller, held by a ControllerService implementation. Orders all classes so that
 * every higherIds/lowerIds constraint holds (ids may be registered in any order), the built-in
 * com.hp.sdn.bddp.steal above and the other built-ins below every registered class, and gives them distinct
 * priorities from 58000 down (below the program's fixed 59000+ lock priorities, above 0). Each id keeps one
 * base cookie for the registry's lifetime: a distinct 16-bit prefix with the low 48 bits zero.
 */
public class FlowClassRegistry {
    private static final String STEAL = "com.hp.sdn.bddp.steal";
    private static final List<String> BOTTOM = Arrays.asList("com.hp.sdn.normal", "com.hp.sdn.ip.normal",
            "com.hp.sdn.macgrp.dst", "com.hp.sdn.arp.copy", "com.hp.sdn.dhcp.copy", "com.hp.sdn.arp.filter");
    private static final int TOP_PRIORITY = 58000;
    /** Cookie prefixes the program uses itself (lock cookies 0x7806/0x7807, 002 action cookies 0x1181). */
    private static final Set<Long> RESERVED_PREFIXES = new HashSet<>(Arrays.asList(0x1181L, 0x7806L, 0x7807L));

    private final Map<String, Entry> classes = new LinkedHashMap<>();
    private final Map<String, Long> cookies = new HashMap<>();
    private long nextPrefix = 1;

    public FlowClassRegistry() {
        add(new FlowClassRegistrator(STEAL, null, "built-in"));
        for (String id : BOTTOM) {
            add(new FlowClassRegistrator(id, null, "built-in"));
        }
        recompute();
    }

    /** Registers (or replaces) a class; throws IllegalArgumentException when its constraints contradict the others. */
    public synchronized FlowClass register(FlowClassRegistrator registrator) {
        Entry old = classes.get(registrator.getId());
        Entry entry = add(registrator);
        try {
            recompute();
        } catch (IllegalArgumentException e) {
            if (old == null) {
                classes.remove(entry.def.getId());
            } else {
                classes.put(old.def.getId(), old);
            }
            recompute();
            throw e;
        }
        return entry;
    }

    /** Removes the class when it is the registered one and the password matches; anything else (null, unknown, built-in) is ignored. */
    public synchronized void unregister(FlowClass flowClass, String password) {
        Entry entry = flowClass == null ? null : classes.get(flowClass.id());
        if (entry != null && entry == flowClass && entry.def.getPassword() != null && entry.def.getPassword().equals(password)) {
            classes.remove(entry.def.getId());
            recompute();
        }
    }

    public synchronized FlowClass get(String id) {
        return classes.get(id);
    }

    public synchronized Set<FlowClass> getAll() {
        return new HashSet<FlowClass>(classes.values());
    }

    private Entry add(FlowClassRegistrator registrator) {
        String id = registrator.getId();
        Long cookie = cookies.get(id);
        if (cookie == null) {
            while (RESERVED_PREFIXES.contains(nextPrefix)) {
                nextPrefix++;
            }
            cookie = nextPrefix++ << 48;
            cookies.put(id, cookie);
        }
        Entry entry = new Entry(registrator, cookie);
        classes.put(id, entry);
        return entry;
    }

    /** Topological order, ties broken by registration order; then evenly spaced priorities. */
    private void recompute() {
        List<Entry> left = new ArrayList<>(classes.values());
        List<Entry> order = new ArrayList<>();
        while (!left.isEmpty()) {
            Entry next = null;
            for (Entry candidate : left) {
                boolean free = true;
                for (Entry other : left) {
                    if (other != candidate && above(other, candidate)) {
                        free = false;
                        break;
                    }
                }
                if (free) {
                    next = candidate;
                    break;
                }
            }
            if (next == null) {
                throw new IllegalArgumentException("contradicting flow class priorities among " + left);
            }
            left.remove(next);
            order.add(next);
        }
        int step = Math.min(1000, (TOP_PRIORITY - 1) / order.size());
        for (int i = 0; i < order.size(); i++) {
            order.get(i).priority = TOP_PRIORITY - i * step;
        }
    }

    private static boolean above(Entry a, Entry b) {
        return rank(a) < rank(b) || a.lower.contains(b.id()) || b.higher.contains(a.id());
    }

    /** 0 for the steal class, 1 for other classes (indexOf gives -1), 2.. for the bottom built-ins in list order. */
    private static int rank(Entry e) {
        return e.id().equals(STEAL) ? 0 : BOTTOM.indexOf(e.id()) + 2;
    }

    private static final class Entry implements FlowClass {
        private final FlowClassRegistrator def;
        private final Set<String> higher;
        private final Set<String> lower;
        private final long baseCookie;
        private volatile int priority;

        Entry(FlowClassRegistrator def, long baseCookie) {
            this.def = def;
            this.higher = new HashSet<>(def.getHigherIds());
            this.lower = new HashSet<>(def.getLowerIds());
            this.baseCookie = baseCookie;
        }

        @Override public String id() { return def.getId(); }
        @Override public long baseCookie() { return baseCookie; }
        @Override public int actualPriority() { return priority; }
        @Override public int priority() { return priority; }

        @Override
        public String toString() {
            return def.getId() + "[priority " + priority + ", cookie 0x" + Long.toHexString(baseCookie) + ", " + def.getDescription()
                    + ", actions " + def.getActions() + ", fields " + def.getFields() + "]";
        }
    }
}
