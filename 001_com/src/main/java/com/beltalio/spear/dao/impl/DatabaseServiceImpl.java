/*
 * Data-access service over a container-injected JPA EntityManager: generic persist, merge, remove,
 * lookup, search and count for entity classes, QueryDSL query and DML builders, domain lookups for
 * hosts, routers, switches and links, and PostgreSQL native queries for quality and state-change
 * statistics. Most writes (save, update, the deletes, deleteAll, deleteReadLogEntries,
 * updateHostsLastSeen) finish by running callbacks held in an in-memory map keyed by entity class
 * and callback type. Callbacks only fire for registrations made before the write, and every
 * AFTER_* event also runs the AFTER_ALL list of the same class. The map is shared by all callers
 * of this service.
 */
package com.beltalio.spear.dao.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.MacAddress;
import com.hp.util.tuple.Pair;
import com.mysema.query.dml.DMLClause;
import com.mysema.query.jpa.impl.JPADeleteClause;
import com.mysema.query.jpa.impl.JPAQuery;
import com.mysema.query.jpa.impl.JPAUpdateClause;
import com.mysema.query.types.EntityPath;
import com.beltalio.spear.businesslogic.connectiontester.model.RouterWANQualityStatistics;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.dao.helpers.CallbackType;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.domain.entity.BaseEntityWithoutId;
import com.beltalio.spear.domain.entity.Element;
import com.beltalio.spear.domain.entity.HostEntity;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.LogEntry;
import com.beltalio.spear.domain.entity.NosdnedgeEntity;
import com.beltalio.spear.domain.entity.QCondition;
import com.beltalio.spear.domain.entity.QHostEntity;
import com.beltalio.spear.domain.entity.QLinkEntity;
import com.beltalio.spear.domain.entity.QRouterEntity;
import com.beltalio.spear.domain.entity.QStateChange;
import com.beltalio.spear.domain.entity.QSwitchEntity;
import com.beltalio.spear.domain.entity.RouterEntity;
import com.beltalio.spear.domain.entity.StateChange;
import com.beltalio.spear.domain.entity.SwitchEntity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every search and count method takes its filters and sort order from a DatabaseQueryDetails,
 * which builds criteria predicates against the root of the queried entity.
 */
@Service
public class DatabaseServiceImpl implements DatabaseService {

    private final static Logger log = LoggerFactory.getLogger(DatabaseServiceImpl.class);

    /**
     * Each call returns a new QueryDSL query bound to the shared EntityManager, so callers can
     * chain from, where and result calls without touching other queries.
     */
    @Override
    public JPAQuery getQuery() {
        return new JPAQuery(em);
    }

    /**
     * Builds a bulk delete for the given QueryDSL path; nothing runs until it is executed, for
     * example through execute.
     */
    @Override
    public JPADeleteClause getDeleteQuery(EntityPath<?> entity) {
        return new JPADeleteClause(em, entity);
    }

    /**
     * Builds a bulk update for the given QueryDSL path; callers add where and set clauses and then
     * pass it to execute.
     */
    @Override
    public JPAUpdateClause getUpdateQuery(EntityPath<?> entity) {
        return new JPAUpdateClause(em, entity);
    }

    /**
     * Runs the clause inside a transaction, which bulk JPA updates and deletes require; the result
     * is the number of affected rows.
     */
    @Override
    @Transactional
    public long execute(DMLClause clause) {
        return clause.execute();
    }

    /**
     * Callback lists keyed by exact entity class plus event type; a registration for a superclass
     * does not fire for its subclasses, because lookups use the runtime class of the entity.
     */
    private Map<Pair<Class, CallbackType>, List<Runnable>> callbacks = new HashMap<>();

    /**
     * Appends the callback to the list for this class and event, creating the list on first use;
     * registering the same Runnable twice makes it run twice, and lists run in registration order.
     */
    @Override
    public void registerCallback(Class c, CallbackType callbackType, Runnable callback) {
        Pair<Class, CallbackType> key = Pair.valueOf(c, callbackType);

        List<Runnable> callbacksForEvent = callbacks.get(key);
        if (callbacksForEvent == null) {
            callbacksForEvent = new ArrayList<>();
            callbacks.put(key, callbacksForEvent);
        }
        callbacksForEvent.add(callback);
    }

    /**
     * Shared EntityManager injected by the container; every query and write in this class goes
     * through it.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * The flush sends the insert to the database before callbacks run, so callbacks that query
     * inside the same transaction already see the new row.
     */
    @Transactional
    @Override
    public <T extends BaseEntityWithoutId> void save(T entity) {
        em.persist(entity);
        em.flush();
        executeCallbacks(entity.getClass(), CallbackType.AFTER_SAVE);
    }

    /**
     * The flush pushes the merged changes out before the AFTER_UPDATE callbacks, which are
     * followed by the AFTER_ALL callbacks of the same class.
     */
    @Transactional
    @Override
    public <T extends BaseEntityWithoutId> void update(T entity) {
        em.merge(entity);
        em.flush();
        executeCallbacks(entity.getClass(), CallbackType.AFTER_UPDATE);
    }

    /**
     * Loads the entity by id, reattaches it with merge because remove only accepts managed
     * instances, then fires AFTER_DELETE callbacks for its runtime class.
     */
    @Transactional
    @Override
    public <T extends BaseEntityWithoutId> void delete(Class<T> entityClass, Long id) {
        T entity = get(entityClass, id);
        entity = em.merge(entity);
        em.remove(entity);
        executeCallbacks(entity.getClass(), CallbackType.AFTER_DELETE);
    }

    /**
     * The caller's instance may be detached, so it is merged first and the managed copy returned
     * by merge is the one removed.
     */
    @Transactional
    @Override
    public <T extends BaseEntityWithoutId> void delete(T entity) {
        entity = em.merge(entity);
        em.remove(entity);
        executeCallbacks(entity.getClass(), CallbackType.AFTER_DELETE);
    }

    /**
     * Bulk criteria delete of every row matching the query details; it bypasses the persistence
     * context, so already loaded instances are not removed, and callbacks are keyed on the class
     * passed in.
     */
    @Transactional
    @Override
    public <T extends BaseEntityWithoutId> void delete(Class<T> entityClass, DatabaseQueryDetails dqd) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaDelete<T> delete = cb.createCriteriaDelete(entityClass);
        Root<T> e = delete.from(entityClass);
        delete.where(dqd.getPredicatesArray(cb, e));
        em.createQuery(delete).executeUpdate();
        executeCallbacks(entityClass, CallbackType.AFTER_DELETE);
    }

    /**
     * Returns null when no row has this id.
     */
    @Transactional
    @Override
    public <T extends BaseEntityWithoutId> T get(Class<T> entityClass, Long id) {
        return em.find(entityClass, id);
    }

    /**
     * Selects every row of the entity with no filter, order or paging.
     */
    @Transactional
    @Override
    public <T extends BaseEntityWithoutId> List<T> getAll(Class<T> entityClass) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<T> cq = cb.createQuery(entityClass);
        Root<T> rootEntry = cq.from(entityClass);
        CriteriaQuery<T> all = cq.select(rootEntry);

        TypedQuery<T> allQuery = em.createQuery(all);
        return allQuery.getResultList();
    }

    /**
     * Filters and orders come from the query details; limit and offset are applied only when set,
     * so a null limit returns all matches.
     */
    @Transactional
    @Override
    public <T extends BaseEntityWithoutId> List<T> search(Class<T> entityClass, DatabaseQueryDetails dqd) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<T> cq = cb.createQuery(entityClass);
        Root<T> e = cq.from(entityClass);

        // With no predicates the where clause is empty and every row matches.
        cq.where(dqd.getPredicatesArray(cb, e));
        cq.orderBy(dqd.getOrdersArray(cb, e));

        TypedQuery<T> query = em.createQuery(cq);

        if (dqd.getLimit() != null) {
            query.setMaxResults(dqd.getLimit());
        }
        if (dqd.getOffset() != null) {
            query.setFirstResult(dqd.getOffset());
        }

        return query.getResultList();
    }


    /**
     * Unfiltered row count of the entity's table, built as SELECT COUNT.
     */
    @Transactional
    @Override
    public <T extends BaseEntityWithoutId> Long count(Class<T> entityClass) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        cq.select(cb.count(cq.from(entityClass)));
        TypedQuery<Long> query = em.createQuery(cq);

        return query.getSingleResult();
    }

    /**
     * Same count restricted by the query details' predicates; uses no ordering or paging.
     */
    @Transactional
    @Override
    public <T extends BaseEntityWithoutId> Long count(Class<T> entityClass, DatabaseQueryDetails dqd) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root e = cq.from(entityClass);
        cq.select(cb.count(e));
        cq.where(dqd.getPredicatesArray(cb, e));
        TypedQuery<Long> query = em.createQuery(cq);

        return query.getSingleResult();
    }

    /**
     * True when at least one row matches; implemented as a full count rather than an existence
     * check.
     */
    @Override
    public <T extends BaseEntityWithoutId> boolean any(Class<T> entityClass, DatabaseQueryDetails dqd) {
        return (count(entityClass, dqd) > 0);
    }

    /**
     * JPQL bulk delete built from the simple class name, which therefore has to equal the entity
     * name; rows are removed without loading them.
     */
    @Transactional
    @Override
    public <T extends BaseEntityWithoutId> void deleteAll(Class<T> entityClass) {
        em.createQuery("DELETE FROM " + entityClass.getSimpleName()).executeUpdate();
        executeCallbacks(entityClass, CallbackType.AFTER_DELETE);
    }

    /**
     * Returns the largest priority value stored on any condition; when the table is empty the max
     * aggregate is null and 1 is returned instead.
     */
    @Override
    public Long getLowestConditionPriority() {
        QCondition qCondition = QCondition.condition;
        Long maxPriority = getQuery()
                .from(qCondition)
                .uniqueResult(qCondition.priority.max());

        if(maxPriority != null) {
            return maxPriority;
        }
        else {
            return 1l;
        }
    }

    /**
     * Averages WAN quality into time buckets for one router, giving one RouterWANQualityStatistics
     * per non-empty bucket, oldest first.
     */
    @Override
    @Transactional
    public List<RouterWANQualityStatistics> getRouterStatistics(RouterEntity routerEntity, Date from, Date to) {
        // Aim for about 2500 data points over the requested range.
        // The interval is never shorter than 30 seconds to avoid too many records returned.
        long interval = ((to.getTime() - from.getTime()) / 1000 / 2500);
        // Example: a one-day range gives 86400 / 2500 = 34 seconds (integer division), while a
        // one-hour range gives 1 and is raised to 30.
        if(interval < 30) {
            interval = 30;
        }

        // Dates are rendered as literal timestamps in the default time zone of the JVM and
        // compared inclusively by BETWEEN.
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String fromDateAsString = formater.format(from);
        String toDateAsString = formater.format(to);

        String where = String.format("WHERE (time BETWEEN '%s' AND '%s') AND routerentity_id = %d ", fromDateAsString, toDateAsString, routerEntity.getId());

        // Each row's epoch seconds are rounded to the nearest bucket multiple; with a 30-second
        // interval, epoch 1000 becomes round(33.3) * 30 = 990. The escaped colons keep the query
        // parser from treating the cast as a parameter marker.
        Query query = em.createNativeQuery("SELECT AVG(quality), to_timestamp(ROUND(ROUND(EXTRACT(epoch FROM time\\:\\:timestamp with time zone))/"+interval+")*"+interval+") AS period FROM wan_connection_qualities " + where + " GROUP BY period ORDER BY period");

        List<Object[]> queryResultList = query.getResultList();
        List<RouterWANQualityStatistics> resultList = new ArrayList<>();
        for(Object[] objects : queryResultList) {
            // The average arrives as a BigDecimal and intValue truncates, so 87.6 becomes 87.
            int quality = ((BigDecimal) objects[0]).intValue();
            Date time = (Date) objects[1];
            resultList.add(new RouterWANQualityStatistics(time, quality));
        }

        return resultList;
    }

    /**
     * Pages through state changes grouped by timestamp, newest first; each result row holds the
     * time, the element ids and their states as parallel arrays.
     */
    @Transactional
    @Override
    public List<Object[]> getStatistics(String timeFrom, String timeTo, List<Long> elements, Integer limit, Integer offset) {
        // Time bounds are passed to the query as parameters
        String timeCondition = "(time BETWEEN CAST(?1 AS timestamp) AND CAST(?2 AS timestamp))";

        // Element ids are joined with OR, so ids 3 and 7 give (element_id = 3) OR (element_id =
        // 7).
        List<String> elementsConditions = new ArrayList<>();
        for(Long id : elements) {
            String elementCondition = String.format("(element_id = %d)", id);
            elementsConditions.add(elementCondition);
        }
        String joinedElements = StringUtils.join(elementsConditions, " OR ");

        String where;
        // An empty element list drops the element filter and keeps only the time window.
        if(elementsConditions.size() > 0) {
            where = String.format(" WHERE %s AND (%s)", timeCondition, joinedElements);
        }
        else {
            where = String.format(" WHERE %s", timeCondition);
        }

        String pagination = String.format(" LIMIT %d OFFSET %d", limit, offset);

        // The inner ORDER BY id makes both array_agg calls in a group collect rows in the same
        // order, so position n of the id list and of the state list belong to the same change.
        Query query = em.createNativeQuery("SELECT time, array_to_string(array_agg(element_id), ',', '*') AS elements_ids, array_to_string(array_agg(state), ',', '*') AS states FROM ( SELECT time, element_id, state FROM state_changes" + where + " ORDER BY id) AS subq GROUP BY time ORDER BY time DESC" + pagination);
        query.setParameter(1, timeFrom);
        query.setParameter(2, timeTo);

        List<Object[]> resultList = query.getResultList();

        List<Object[]> castedList = new ArrayList<>();
        for(Object[] objects : resultList) {
            Object[] arr = new Object[3];
            arr[0] = objects[0];

            // Example: ids "3,7" and states "t,f" become [3, 7] and [true, false].
            String[] stringIds = ((String) objects[1]).split(",");
            Long[] longIds = new Long[stringIds.length];
            int i = 0;
            for(String stringId : stringIds) {
                longIds[i++] = Long.valueOf(stringId);
            }
            arr[1] = longIds;

            String[] stringStates = ((String) objects[2]).split(",");
            Boolean[] booleanStates = new Boolean[stringStates.length];
            i = 0;
            for(String stringState : stringStates) {
                // PostgreSQL renders a boolean as t or f in text, so any other value maps to
                // false.
                booleanStates[i++] = stringState.equals("t");
            }
            arr[2] = booleanStates;

            castedList.add(arr);
        }

        return castedList;
    }

    /**
     * Counts distinct timestamps under the same filters as getStatistics, which matches the number
     * of grouped rows it returns before paging.
     */
    @Transactional
    @Override
    public Long getStatisticsCount(String timeFrom, String timeTo, List<Long> elements) {
        // Time bounds are passed to the query as parameters
        String timeCondition = "(time BETWEEN CAST(?1 AS timestamp) AND CAST(?2 AS timestamp))";

        List<String> elementsConditions = new ArrayList<>();
        for(Long id : elements) {
            String elementCondition = String.format("(element_id = %d)", id);
            elementsConditions.add(elementCondition);
        }
        String joinedElements = StringUtils.join(elementsConditions, " OR ");

        String where;
        if(elementsConditions.size() > 0) {
            where = String.format(" WHERE %s AND (%s)", timeCondition, joinedElements);
        }
        else {
            where = String.format(" WHERE %s", timeCondition);
        }

        Query query = em.createNativeQuery("SELECT COUNT(DISTINCT time) FROM state_changes" + where);
        query.setParameter(1, timeFrom);
        query.setParameter(2, timeTo);

        // The native COUNT result is read as a BigInteger and narrowed to long.
        return ((BigInteger) query.getSingleResult()).longValue();
    }

    /**
     * Loads the element by id and delegates to the overload that takes an Element.
     */
    @Override
    public Boolean getElementLastStateAtDate(Long id, Date date) {
        return getElementLastStateAtDate(get(Element.class, id), date);
    }

    /**
     * Finds the newest change at or before the date, inclusive; singleResult takes the first row
     * of the descending order, and null is returned when the element has no change by then.
     */
    @Transactional
    @Override
    public Boolean getElementLastStateAtDate(Element element, Date date) {
        QStateChange qStateChange = QStateChange.stateChange;

        StateChange stateChange = getQuery()
                .from(qStateChange)
                .where(qStateChange.element.eq(element), qStateChange.time.loe(date))
                .orderBy(qStateChange.time.desc())
                .singleResult(qStateChange);

        if(stateChange != null) {
            return stateChange.getState();
        }

        return null;
    }

    /**
     * JOIN FETCH loads each change's element in the same query; results are newest first and
     * copied into a new list.
     */
    @Transactional
    @Override
    public List<StateChange> getElementStateChanges(Long id) {
        Query query = em.createQuery("SELECT sc FROM StateChange sc JOIN FETCH sc.element e WHERE e.id = ?1 ORDER BY sc.time DESC");
        query.setParameter(1, id);
        List resultList = query.getResultList();

        return new ArrayList<>(resultList);
    }

    /**
     * Native delete of every log entry marked read, followed by the LogEntry delete callbacks.
     */
    @Transactional
    @Override
    public void deleteReadLogEntries() {
        Query query = em.createNativeQuery("DELETE FROM log_entries WHERE read = TRUE");
        query.executeUpdate();
        executeCallbacks(LogEntry.class, CallbackType.AFTER_DELETE);
    }

    /**
     * Indexes every element by id; the whole table is loaded.
     */
    @Override
    public Map<Long, Element> getElementsMap() {
        Map<Long, Element> map = new HashMap<>();
        for (Element element : getAll(Element.class)) {
            map.put(element.getId(), element);
        }
        return map;
    }

    /**
     * Returns null when no host has this MAC; uniqueResult fails if more than one does.
     */
    @Override
    public HostEntity findHostByMac(final MacAddress mac) {
        QHostEntity qHostEntity = QHostEntity.hostEntity;
        return getQuery()
                .from(qHostEntity)
                .where(qHostEntity.mac.eq(mac))
                .uniqueResult(qHostEntity);
    }

    /**
     * Matches on the router's macAddress field; null when absent.
     */
    @Override
    public RouterEntity findRouterByMac(final MacAddress mac) {
        QRouterEntity qRouterEntity = QRouterEntity.routerEntity;
        return getQuery()
                .from(qRouterEntity)
                .where(qRouterEntity.macAddress.eq(mac))
                .uniqueResult(qRouterEntity);
    }

    /**
     * Collectors.toMap throws IllegalStateException if two switches share a dpid, so dpids have to
     * be unique.
     */
    @Override
    public Map<DataPathId, SwitchEntity> getAllSwitches() {
        QSwitchEntity qSwitchEntity = QSwitchEntity.switchEntity;
        List<SwitchEntity> switchesFromDb = getQuery().from(qSwitchEntity)
                .list(qSwitchEntity);
        return switchesFromDb.parallelStream().collect(
                Collectors.toMap(SwitchEntity::getDpid, Function.identity()));
    }

    /**
     * Compares the string form of the stored dpid with dpid.toString(), so both sides must render
     * the same way.
     */
    @Override
    public SwitchEntity findSwitchByDpid(final DataPathId dpid) {
        QSwitchEntity qSwitchEntity = QSwitchEntity.switchEntity;

        return getQuery().from(qSwitchEntity)
                .where(qSwitchEntity.dpid.stringValue().eq(dpid.toString()))
                .uniqueResult(qSwitchEntity);
    }

    /**
     * Resolves both end switches and ports first; when either switch is unknown no link can match
     * and null is returned.
     */
    @Override
    public LinkEntity findLink(final TopologyLink topologyLink) {
        SwitchEntity s1 = findSwitchByDpid(topologyLink.getFirstConnectionPoint()
                .getDpid());
        SwitchEntity s2 = findSwitchByDpid(topologyLink.getSecondConnectionPoint()
                .getDpid());

        long p1 = topologyLink.getFirstConnectionPoint()
                .getPort()
                .toLong();
        long p2 = topologyLink.getSecondConnectionPoint()
                .getPort()
                .toLong();

        if (s1 != null && s2 != null) {

            QLinkEntity qLinkEntity = QLinkEntity.linkEntity;
            // First tries the stored orientation: first device s1 on port p1 and second device s2
            // on port p2.
            LinkEntity link1 = getQuery().from(qLinkEntity)
                    .where(qLinkEntity.firstDeviceEntity.eq(s1)
                            .and(qLinkEntity.firstPort.eq(p1)
                                    .and(qLinkEntity.secondDeviceEntity.eq(s2)
                                            .and(qLinkEntity.secondPort.eq(p2)))))
                    .uniqueResult(qLinkEntity);
            if (link1 != null) {
                return link1;
            } else {
                // Otherwise the same endpoints swapped, so a link stored as B:2 to A:1 is still
                // found for A:1 to B:2.
                return getQuery().from(qLinkEntity)
                        .where(qLinkEntity.firstDeviceEntity.eq(s2)
                                .and(qLinkEntity.firstPort.eq(p2)
                                        .and(qLinkEntity.secondDeviceEntity.eq(s1)
                                                .and(qLinkEntity.secondPort.eq(p1)))))
                        .uniqueResult(qLinkEntity);
            }
        }
        return null;
    }

    /**
     * Collects links attached to this exact switch port, whether the port is stored as the first
     * or the second endpoint, using one query per side.
     */
    @Override
    public Set<LinkEntity> findSwitchLinks(ConnectionPoint connectionPoint) {
        SwitchEntity s = findSwitchByDpid(connectionPoint.getDpid());
        long p = connectionPoint.getPort()
                .toLong();
        QLinkEntity qLinkEntity = QLinkEntity.linkEntity;
        List<LinkEntity> result1 = getQuery().from(qLinkEntity)
                .where(qLinkEntity.firstDeviceEntity.eq(s)
                        .and(qLinkEntity.firstPort.eq(p)))
                .list(qLinkEntity);
        List<LinkEntity> result2 = getQuery().from(qLinkEntity)
                .where(qLinkEntity.secondDeviceEntity.eq(s)
                        .and(qLinkEntity.secondPort.eq(p)))
                .list(qLinkEntity);

        // Keep only links whose first device is a switch
        Set<LinkEntity> linkEntities = result1.stream()
                .filter(linkEntity -> linkEntity.getFirstDeviceEntity() instanceof SwitchEntity)
                .collect(Collectors.toSet());
        // A link returned by both queries ends up in the set once, as far as LinkEntity equality
        // allows.
        linkEntities.addAll(result2.stream()
                .filter(linkEntity -> linkEntity.getFirstDeviceEntity() instanceof SwitchEntity)
                .collect(Collectors.toList()));
        return new HashSet<>(linkEntities);
    }

    /**
     * One OR query covers both endpoint positions; unlike the port variant there is no port
     * filter.
     */
    @Override
    public Set<LinkEntity> findSwitchLinks(SwitchEntity switchEntity) {
        QLinkEntity qLinkEntity = QLinkEntity.linkEntity;

        List<LinkEntity> result = getQuery().from(qLinkEntity)
                .where(qLinkEntity.firstDeviceEntity.eq(switchEntity)
                        .or(qLinkEntity.secondDeviceEntity.eq(switchEntity)))
                .list(qLinkEntity);

        // Keep only links whose first device is a switch
        Set<LinkEntity> linkEntities = result.stream()
                .filter(linkEntity -> linkEntity.getFirstDeviceEntity() instanceof SwitchEntity)
                .collect(Collectors.toSet());

        return new HashSet<>(linkEntities);
    }

    /**
     * Only links where the router is stored as the first device are returned.
     */
    @Override
    public Set<LinkEntity> getRouterLinks(RouterEntity routerEntity) {
        QLinkEntity qLinkEntity = QLinkEntity.linkEntity;

        List<LinkEntity> result = getQuery().from(qLinkEntity)
                .where(qLinkEntity.firstDeviceEntity.eq(routerEntity))
                .list(qLinkEntity);

        return new HashSet<>(result);
    }

    /**
     * As with routers, only links where the entity is the first device match.
     */
    @Override
    public Set<LinkEntity> getNosdnedgeLinks(NosdnedgeEntity nosdnedgeEntity) {
        QLinkEntity qLinkEntity = QLinkEntity.linkEntity;

        List<LinkEntity> result = getQuery().from(qLinkEntity)
                .where(qLinkEntity.firstDeviceEntity.eq(nosdnedgeEntity))
                .list(qLinkEntity);

        return new HashSet<>(result);
    }


    /**
     * One bulk update gives every host whose MAC is in the set the same current timestamp, then
     * AFTER_UPDATE and AFTER_ALL callbacks fire for HostEntity.
     */
    @Override
    @Transactional
    public void updateHostsLastSeen(Set<MacAddress> macs) {
        QHostEntity qHostEntity = QHostEntity.hostEntity;
        JPAUpdateClause updateClause = getUpdateQuery(qHostEntity).where(qHostEntity.mac.in(macs))
                .set(qHostEntity.lastSeen, new Date());

        execute(updateClause);

        executeCallbacks(HostEntity.class,CallbackType.AFTER_UPDATE);
    }

    /**
     * Zeroes stateChangeCount on every switch and every link with two bulk updates; no callbacks
     * fire here.
     */
    @Transactional
    @Override
    public void resetElementsChangesCounters() {
        QSwitchEntity qSwitchEntity = QSwitchEntity.switchEntity;
        QLinkEntity qLinkEntity = QLinkEntity.linkEntity;

        getUpdateQuery(qSwitchEntity).set(qSwitchEntity.stateChangeCount, 0).execute();
        getUpdateQuery(qLinkEntity).set(qLinkEntity.stateChangeCount, 0).execute();
    }

    /**
     * Runs the callbacks registered for the exact class and event, in registration order.
     */
    private void executeCallbacks(Class c, CallbackType callbackType) {
        List<Runnable> callbacksForEvent = callbacks.get(Pair.valueOf(c, callbackType));
        if (callbacksForEvent != null) {
            callbacksForEvent.forEach(Runnable::run);
        }

        // Any AFTER event other than AFTER_ALL recurses once with AFTER_ALL; for example
        // AFTER_SAVE on HostEntity runs the HostEntity AFTER_SAVE list and then its AFTER_ALL
        // list, and the exclusion stops the recursion there.
        if (callbackType.toString().contains("AFTER") && callbackType != CallbackType.AFTER_ALL) {
            executeCallbacks(c, CallbackType.AFTER_ALL);
        }
    }

}
