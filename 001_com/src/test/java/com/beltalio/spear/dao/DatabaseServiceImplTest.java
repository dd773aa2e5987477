package com.beltalio.spear.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.domain.entity.Condition;
import com.beltalio.spear.domain.entity.DeviceEntity;
import com.beltalio.spear.domain.entity.Element;
import com.beltalio.spear.domain.entity.LogEntry;
import com.beltalio.spear.domain.entity.QLogEntry;
import com.beltalio.spear.domain.entity.StateChange;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.enums.ElementType;
import com.beltalio.spear.domain.entity.enums.LogEntryType;
import com.hp.of.lib.dt.DataPathId;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * DatabaseServiceImpl in the program's DatabaseConfiguration, against the PostgreSQL database of
 * application.properties (beltalio_spear on localhost).
 */
public class DatabaseServiceImplTest {

    /**
     * The main configuration of the program supplies @EnableTransactionManagement.
     */
    @Configuration
    @EnableTransactionManagement
    @Import(DatabaseConfiguration.class)
    static class TestConfiguration {
    }

    private static AnnotationConfigApplicationContext context;
    private static DatabaseService databaseService;

    private final String suffix = Long.toString(System.nanoTime());

    @BeforeClass
    public static void startContext() {
        context = new AnnotationConfigApplicationContext(TestConfiguration.class);
        databaseService = context.getBean(DatabaseService.class);
    }

    @AfterClass
    public static void closeContext() {
        if (context != null) {
            context.close();
        }
    }

    @Test
    public void savesSearchesAndDeletesAnElement() {
        Condition condition = newCondition("condition " + suffix);
        databaseService.save(condition);
        Long id = condition.getId();
        assertNotNull(id);

        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        dqd.addFilter("name", FilterOperator.EQ, "Condition " + suffix);
        List<Condition> found = databaseService.search(Condition.class, dqd);
        assertEquals(1, found.size());
        assertEquals(condition, found.get(0));
        assertEquals("@a AND @b", found.get(0).getExpression());

        // Polymorphic lookups through the Element root.
        Element element = databaseService.get(Element.class, id);
        assertTrue(element instanceof Condition);
        assertEquals(ElementType.CONDITION, element.getElementType());
        assertTrue(databaseService.getElementsMap().containsKey(id));
        assertTrue(databaseService.getLowestConditionPriority() >= 7L);

        element.setDescription("changed");
        databaseService.update(element);
        assertEquals("changed", databaseService.get(Condition.class, id).getDescription());

        databaseService.delete(Condition.class, id);
        assertNull(databaseService.get(Element.class, id));
        assertEquals(0L, (long) databaseService.count(Condition.class, dqd));
    }

    @Test
    public void savesSearchesAndDeletesADevice() {
        DataPathId dpid = DataPathId.valueOf(String.format("%016x", System.nanoTime()));
        SwitchEntity switchEntity = new SwitchEntity();
        switchEntity.setDpid(dpid);
        switchEntity.setName("switch " + suffix);
        switchEntity.setX(10);
        switchEntity.setY(20);
        databaseService.save(switchEntity);
        Long id = switchEntity.getId();
        assertNotNull(id);

        SwitchEntity byDpid = databaseService.findSwitchByDpid(dpid);
        assertEquals(id, byDpid.getId());
        assertEquals(dpid, byDpid.getDpid());
        assertEquals(byDpid, databaseService.getAllSwitches().get(dpid));

        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        dqd.addFilter("name", FilterOperator.LK, "%switch " + suffix + "%");
        List<SwitchEntity> found = databaseService.search(SwitchEntity.class, dqd);
        assertEquals(1, found.size());
        assertEquals(Integer.valueOf(20), found.get(0).getY());

        // One id finds the device through the DeviceEntity root, as TopologyResource does.
        DeviceEntity device = databaseService.get(DeviceEntity.class, id);
        assertEquals("switch", device.getType());
        device.setX(30);
        databaseService.update(device);
        assertEquals(Integer.valueOf(30), databaseService.get(SwitchEntity.class, id).getX());

        databaseService.delete(databaseService.get(SwitchEntity.class, id));
        assertNull(databaseService.findSwitchByDpid(dpid));
    }

    @Test
    public void deletesReadLogEntries() {
        LogEntry read = new LogEntry("read " + suffix, LogEntryType.INFO, new Date());
        read.setRead(true);
        LogEntry unread = new LogEntry("unread " + suffix, LogEntryType.USER, new Date());
        databaseService.save(read);
        databaseService.save(unread);

        databaseService.deleteReadLogEntries();

        QLogEntry qLogEntry = QLogEntry.logEntry;
        List<LogEntry> left = databaseService.getQuery().from(qLogEntry)
                .where(qLogEntry.message.endsWith(suffix)).list(qLogEntry);
        assertEquals(1, left.size());
        assertEquals(unread.getId(), left.get(0).getId());
        assertFalse(left.get(0).isRead());

        databaseService.delete(LogEntry.class, unread.getId());
    }

    @Test
    public void readsStateChangeStatistics() throws Exception {
        Condition condition = newCondition("stateful " + suffix);
        databaseService.save(condition);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date time = format.parse(format.format(new Date()));
        StateChange stateChange = new StateChange(condition, true, time);
        databaseService.save(stateChange);

        String from = format.format(new Date(time.getTime() - 60000));
        String to = format.format(new Date(time.getTime() + 60000));
        List<Long> ids = Collections.singletonList(condition.getId());
        assertEquals(Long.valueOf(1), databaseService.getStatisticsCount(from, to, ids));

        List<Object[]> rows = databaseService.getStatistics(from, to, ids, 10, 0);
        assertEquals(1, rows.size());
        assertEquals(condition.getId(), ((Long[]) rows.get(0)[1])[0]);
        assertTrue(((Boolean[]) rows.get(0)[2])[0]);

        assertTrue(databaseService.getElementLastStateAtDate(condition.getId(), new Date(time.getTime() + 1000)));
        assertEquals(1, databaseService.getElementStateChanges(condition.getId()).size());

        databaseService.delete(stateChange);
        databaseService.delete(Condition.class, condition.getId());
    }

    private static Condition newCondition(String name) {
        Condition condition = new Condition(name, "test");
        condition.setExpression("@a AND @b");
        condition.setPriority(7L);
        return condition;
    }
}
