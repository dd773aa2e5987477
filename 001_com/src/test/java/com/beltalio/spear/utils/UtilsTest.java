package com.beltalio.spear.utils;

import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.utils.datetime.DateUtil;
import com.beltalio.spear.utils.sort.api.Comparator;
import com.beltalio.spear.utils.sort.comparators.HostsIpAddressComparator;
import com.beltalio.spear.utils.sort.comparators.ReverseComparator;
import com.beltalio.spear.utils.sort.impl.QuickSort;
import com.hp.util.ip.*;
import org.junit.Test;

import java.text.ParseException;
import java.util.*;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/** Sorting of REST listings, the date rules of the jobs and resources, and set arithmetic. */
public class UtilsTest {

    @Test
    public void quickSortOrdersByComparatorAndReverseComparatorInverts() {
        List<Integer> input = new LinkedList<>();
        for (Random random = new Random(7); input.size() < 300; ) input.add(random.nextInt(50));
        List<Integer> before = new ArrayList<>(input), expected = new ArrayList<>(input);
        Collections.sort(expected);
        Comparator<Integer> natural = Integer::compare;
        assertEquals(expected, new QuickSort<>(natural).sort(input));
        Collections.reverse(expected);
        assertEquals(expected, new QuickSort<>(new ReverseComparator<>(natural)).sort(input));
        assertEquals(before, input);
    }

    @Test
    public void hostsWithoutIpSortLastAscendingAndFirstReversed() {
        Host a = host("00:00:00:00:00:01", "10.0.0.9");
        Host b = host("00:00:00:00:00:02", null);
        Host c = host("00:00:00:00:00:03", "10.0.0.10");
        List<Host> hosts = Arrays.asList(b, c, a);
        assertEquals(Arrays.asList(a, c, b), hosts.stream().sorted(HostsIpAddressComparator.INSTACE).collect(Collectors.toList()));
        assertEquals(Arrays.asList(b, c, a), hosts.stream().sorted(HostsIpAddressComparator.REVERSE_INSTANCE).collect(Collectors.toList()));
    }

    private static Host host(String mac, String ip) {
        Host host = new Host(MacAddress.valueOf(mac));
        host.setIpAddress(ip == null ? null : IpAddress.valueOf(ip));
        return host;
    }

    @Test
    public void parseReadsBothUiPatternsKeepingSecondsAndFormatRoundTrips() throws Exception {
        Date withSeconds = DateUtil.parse("2024-03-05 10:20:37");
        assertEquals("2024-03-05 10:20:37", DateUtil.format(withSeconds, null));
        assertEquals("2024-03-05 10:20:00", DateUtil.format(DateUtil.parse("2024-03-05 10:20"), null));
        assertNull(DateUtil.format(null, null));
        try {
            DateUtil.parse("yesterday");
            fail("garbage must throw ParseException");
        } catch (ParseException expected) { /* callers fall back to defaults */ }
    }

    @Test
    public void dateArithmeticFollowsTheCallersReading() {
        Date now = new Date();
        Date end = DateUtil.addSeconds(now, 90);
        assertEquals(90, DateUtil.secondsBetween(end, now)); // PortInfo: seconds to timeout
        assertEquals(90, DateUtil.secondsBetweenAbs(now, end));
        assertEquals(90000, DateUtil.milisecondsBetweenAbs(now, end));
        assertEquals(3, DateUtil.elapsedMinutes(DateUtil.addSeconds(now, -200), now));
        assertEquals(200, DateUtil.elapsedSeconds(DateUtil.addSeconds(now, -200), now));
        assertEquals(Integer.MAX_VALUE, DateUtil.elapsedMinutes(null, now));
        assertEquals(Long.MAX_VALUE, DateUtil.elapsedSeconds(null, now));
        // Period starts are midnight, weeks start on Monday.
        Calendar week = Calendar.getInstance();
        week.setTime(DateUtil.getStartOfThisWeek());
        assertEquals(Calendar.MONDAY, week.get(Calendar.DAY_OF_WEEK));
        assertEquals(0, week.get(Calendar.HOUR_OF_DAY) + week.get(Calendar.MINUTE) + week.get(Calendar.SECOND));
        Calendar month = Calendar.getInstance();
        month.setTime(DateUtil.addMonths(DateUtil.getStartOfThisMonth(), -1));
        assertEquals(1, month.get(Calendar.DAY_OF_MONTH));
        assertTrue(DateUtil.getUTCOffset().matches("[+-]\\d{2}:\\d{2}"));
    }

    @Test
    public void setOperationsReturnNewMutableSetsAndLeaveArgumentsAlone() {
        Set<Integer> a = SetUtils.of(1, 2, 3), b = SetUtils.of(3, 4);
        assertEquals(SetUtils.of(1, 2), SetUtils.difference(a, b));
        assertEquals(SetUtils.of(3), SetUtils.intersection(a, b));
        assertEquals(SetUtils.of(1, 2, 3, 4), SetUtils.union(a, b));
        Set<Integer> without = SetUtils.withoutElement(a, 2);
        without.add(9);
        assertEquals(SetUtils.of(1, 3, 9), without);
        assertEquals(SetUtils.of(1, 2, 3), a);
    }
}
