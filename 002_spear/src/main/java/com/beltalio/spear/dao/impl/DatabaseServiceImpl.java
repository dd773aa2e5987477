/*
 * Stores and queries the application's JPA entities through one shared EntityManagerFactory for
 * the "sdn-beltalio-spear" persistence unit. postConstruct runs createdb before building that
 * factory. preDestroy closes the factory and drops the database only when the application is being
 * uninstalled. Write methods each open their own EntityManager, run one transaction and finish in
 * closeEntityManager, which rolls back anything left open. Criteria reads take a
 * DatabaseQueryDetails that supplies predicates, orders and paging, and the topology lookups at
 * the end build such details and call search. The statistics methods instead assemble native SQL
 * over state_changes, binding only the two time bounds as parameters.
 */
package com.beltalio.spear.dao.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.ApplicationEventType;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.dao.helpers.FilterOperator;
import com.beltalio.spear.manager.api.ApplicationManager;
import com.beltalio.spear.model.BaseEntityWithoutId;
import com.beltalio.spear.model.Condition;
import com.beltalio.spear.model.LinkEntity;
import com.beltalio.spear.model.PortEntity;
import com.beltalio.spear.model.RouterEntity;
import com.beltalio.spear.model.StateChange;
import com.beltalio.spear.model.SwitchEntity;
import com.beltalio.spear.model.enums.ElementType;
import com.beltalio.spear.topology.model.ConnectionPoint;
import com.beltalio.spear.topology.model.TopologyLink;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatabaseServiceImpl implements DatabaseService {

    /**
     * Every data method draws its EntityManager from this factory, so it is null until
     * postConstruct runs and must not be used after preDestroy closes it.
     */
    private EntityManagerFactory emf;

    @Autowired
    private ApplicationManager applicationManager;

    @PostConstruct
    private void postConstruct() {
        try {
            // Runs the external createdb command and blocks until it exits. Any exception is only
            // printed, so the factory below is created even if this step fails.
            Process p = Runtime.getRuntime().exec("createdb beltalio_spear");
            p.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Created after the createdb command has finished, so the persistence unit connects to a
        // database that has just been created or already existed.
        emf = Persistence.createEntityManagerFactory("sdn-beltalio-spear");
    }

    @PreDestroy
    private void preDestroy() {
        // The factory is closed before dropdb runs, so this service's own connections are released
        // first.
        emf.close();
        // The database is dropped only when the application manager reports UNINSTALLING; on any
        // other shutdown the stored data stays for the next start.
        if (applicationManager.getApplicationEventType().equals(ApplicationEventType.UNINSTALLING)) {
            try {
                Process p = Runtime.getRuntime().exec("dropdb beltalio_spear");
                p.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public <T extends BaseEntityWithoutId> void save(T entity) {
        EntityManager em = emf.createEntityManager();
        try {
            // Each write uses its own short transaction. flush forces the insert before commit, so
            // persistence errors are raised here, and finally hands the manager to
            // closeEntityManager, which rolls back if commit was never reached.
            em.getTransaction().begin();
            em.persist(entity);
            em.flush();
            em.getTransaction().commit();
        } finally {
            closeEntityManager(em);
        }
    }

    @Override
    public <T extends BaseEntityWithoutId> void update(T entity) {
        EntityManager em = emf.createEntityManager();
        try {
            em.getTransaction().begin();
            // merge copies the given entity's state onto an instance managed by this manager; the
            // caller's object itself stays detached.
            em.merge(entity);
            em.flush();
            em.getTransaction().commit();
        } finally {
            closeEntityManager(em);
        }
    }

    @Override
    public <T extends BaseEntityWithoutId> void delete(Class<T> entityClass, Long id) {
        EntityManager em = emf.createEntityManager();
        try {
            em.getTransaction().begin();
            // The entity is read through get and then merged into this manager, because remove
            // only accepts managed instances. If no row has the id, get returns null and the merge
            // fails, leaving closeEntityManager to roll back.
            T entity = get(entityClass, id);
            entity = em.merge(entity);
            em.remove(entity);
            em.getTransaction().commit();
        } finally {
            closeEntityManager(em);
        }
    }

    @Override
    public <T extends BaseEntityWithoutId> void delete(T entity) {
        EntityManager em = emf.createEntityManager();
        try {
            em.getTransaction().begin();
            // The result of merge is reassigned so that remove acts on the managed copy and not
            // the detached argument.
            entity = em.merge(entity);
            em.remove(entity);
            em.getTransaction().commit();
        } finally {
            closeEntityManager(em);
        }
    }

    @Override
    public <T extends BaseEntityWithoutId> void delete(Class<T> entityClass, DatabaseQueryDetails dqd) {
        EntityManager em = emf.createEntityManager();
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaDelete<T> delete = cb.createCriteriaDelete(entityClass);
        Root root = delete.from(entityClass);
        // A bulk delete whose WHERE clause comes from the predicates in dqd. It runs as one
        // statement without loading the matching entities.
        delete.where(dqd.getPredicatesArray(cb, root));

        try {
            em.getTransaction().begin();
            em.createQuery(delete).executeUpdate();
            em.getTransaction().commit();
        } finally {
            closeEntityManager(em);
        }
    }

    @Override
    public <T extends BaseEntityWithoutId> T get(Class<T> entityClass, Long id) {
        EntityManager em = emf.createEntityManager();
        // find returns null when no row has this id.
        return em.find(entityClass, id);
    }

    @Override
    public <T extends BaseEntityWithoutId> List<T> getAll(Class<T> entityClass) {
        EntityManager em = emf.createEntityManager();
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery cq = cb.createQuery();
        Root root = cq.from(entityClass);
        // Rows are sorted by ascending id, so repeated calls return the same order.
        cq.orderBy(cb.asc(root.get("id")));
        Query query = em.createQuery(cq);
        return (List<T>) query.getResultList();
    }

    @Override
    public <T extends BaseEntityWithoutId> List<T> search(Class<T> entityClass, DatabaseQueryDetails dqd) {
        EntityManager em = emf.createEntityManager();
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery cq = cb.createQuery();
        Root root = cq.from(entityClass);
        // Filters and sort order both come from dqd. Limit and offset are applied only when set;
        // for example, limit 10 with offset 20 returns rows 21 to 30 in that order.
        cq.where(dqd.getPredicatesArray(cb, root));
        cq.orderBy(dqd.getOrdersArray(cb, root));
        Query query = em.createQuery(cq);
        if (dqd.getLimit() != null) {
            query.setMaxResults(dqd.getLimit());
        }
        if (dqd.getOffset() != null) {
            query.setFirstResult(dqd.getOffset());
        }
        return (List<T>) query.getResultList();
    }

    @Override
    public <T extends BaseEntityWithoutId> Long count(Class<T> entityClass) {
        EntityManager em = emf.createEntityManager();
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        // A single aggregate query that returns the number of rows for this entity type.
        cq.select(cb.count(cq.from(entityClass)));
        return em.createQuery(cq).getSingleResult();
    }

    @Override
    public <T extends BaseEntityWithoutId> Long count(Class<T> entityClass, DatabaseQueryDetails dqd) {
        EntityManager em = emf.createEntityManager();
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root root = cq.from(entityClass);
        cq.select(cb.count(root));
        // Uses the same predicates as search but ignores dqd's ordering and paging, so it reports
        // the total number of matches.
        cq.where(dqd.getPredicatesArray(cb, root));
        return em.createQuery(cq).getSingleResult();
    }

    @Override
    public <T extends BaseEntityWithoutId> boolean any(Class<T> entityClass, DatabaseQueryDetails dqd) {
        // True when at least one row matches the filters in dqd.
        return (count(entityClass, dqd) > 0);
    }

    @Override
    public <T extends BaseEntityWithoutId> void deleteAll(Class<T> entityClass) {
        EntityManager em = emf.createEntityManager();
        try {
            em.getTransaction().begin();
            // A JPQL bulk delete keyed by the class's simple name, which has to match the entity
            // name in the mapping.
            em.createQuery("DELETE FROM " + entityClass.getSimpleName()).executeUpdate();
            em.getTransaction().commit();
        } finally {
            closeEntityManager(em);
        }
    }

    @Override
    public Long getLowestConditionPriority() {
        EntityManager em = emf.createEntityManager();
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery cq = cb.createQuery();
        Root root = cq.from(Condition.class);
        // Sorting by priority in descending order and keeping one row yields the largest stored
        // priority value; when there are no conditions, 1 is returned.
        cq.orderBy(cb.desc(root.get("priority")));
        Query query = em.createQuery(cq);
        query.setMaxResults(1);
        List<Condition> result = (List<Condition>) query.getResultList();
        if (result.size() > 0) {
            return result.get(0).getPriority();
        }

        return 1L;
    }

    @Override
    public List<Object[]> getStatistics(String timeFrom, String timeTo, List<Long> schedulers, List<Long> triggers, List<Long> conditions, List<Long> actions, Integer limit, Integer offset) {
        EntityManager em = emf.createEntityManager();

        // Both bounds arrive as text and are cast to timestamp by the database; BETWEEN includes
        // both ends.
        String timeCondition = "(time BETWEEN CAST(?1 AS timestamp) AND CAST(?2 AS timestamp))";
        List<String> elementsConditions = new ArrayList<>();

        // Each id of the four kinds adds its own elementId/elementType clause to one shared list.
        // The clauses are OR-ed together below, so a change matches if it belongs to any listed
        // element.
        buildElementsCondition(schedulers, ElementType.SCHEDULER, elementsConditions);
        buildElementsCondition(triggers, ElementType.TRIGGER, elementsConditions);
        buildElementsCondition(conditions, ElementType.CONDITION, elementsConditions);
        buildElementsCondition(actions, ElementType.ACTION, elementsConditions);

        String joinedElements = StringUtils.join(elementsConditions, " OR ");

        String where;
        // With no ids in any list, only the time filter applies and every element's changes in the
        // range count. With schedulers [3] and triggers [7], two clauses joined by OR follow the
        // time filter in parentheses.
        if (elementsConditions.size() > 0) {
            where = String.format(" WHERE %s AND (%s)", timeCondition, joinedElements);
        } else {
            where = String.format(" WHERE %s", timeCondition);
        }

        // Paging applies to the grouped rows, one per distinct time, not to the individual state
        // changes.
        String pagination = String.format(" LIMIT %d OFFSET %d", limit, offset);

        // The inner query selects the matching changes in id order. The outer query groups them by
        // time, newest first, so each row holds a time and three arrays built in the same pass;
        // position i in each array describes the same state change.
        Query query = em.createNativeQuery("SELECT time, array_agg(elementId), array_agg(elementType), array_agg(state) FROM (" +
                " SELECT time, elementType, elementId, state FROM state_changes" + where + " ORDER BY id" +
                ") AS subq" +
                " GROUP BY time" +
                " ORDER BY time DESC" + pagination);
        // The two time bounds fill the ?1 and ?2 placeholders in timeCondition.
        query.setParameter(1, timeFrom);
        query.setParameter(2, timeTo);

        try {
            // Each result row is an Object[] holding the time and the three arrays. The manager is
            // closed directly because no transaction was opened.
            return query.getResultList();
        } finally {
            em.close();
        }
    }

    @Override
    public Long getStatisticsCount(String timeFrom, String timeTo, List<Long> schedulers, List<Long> triggers, List<Long> conditions, List<Long> actions) {
        EntityManager em = emf.createEntityManager();

        String timeCondition = "(time BETWEEN CAST(?1 AS timestamp) AND CAST(?2 AS timestamp))";
        List<String> elementsConditions = new ArrayList<>();

        buildElementsCondition(schedulers, ElementType.SCHEDULER, elementsConditions);
        buildElementsCondition(triggers, ElementType.TRIGGER, elementsConditions);
        buildElementsCondition(conditions, ElementType.CONDITION, elementsConditions);
        buildElementsCondition(actions, ElementType.ACTION, elementsConditions);

        String joinedElements = StringUtils.join(elementsConditions, " OR ");

        String where;
        if (elementsConditions.size() > 0) {
            where = String.format(" WHERE %s AND (%s)", timeCondition, joinedElements);
        } else {
            where = String.format(" WHERE %s", timeCondition);
        }

        // The filters are built exactly as in getStatistics. Counting distinct times matches that
        // method's one row per time, so the result is the total number of rows available for
        // paging.
        Query query = em.createNativeQuery("SELECT COUNT(DISTINCT time) FROM state_changes" + where);
        query.setParameter(1, timeFrom);
        query.setParameter(2, timeTo);

        try {
            return (Long) query.getSingleResult();
        } finally {
            em.close();
        }
    }

    @Override
    public Boolean getElementLastStateAtDate(Long id, ElementType type, Date date) {
        EntityManager em = emf.createEntityManager();
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery cq = cb.createQuery();
        Root root = cq.from(StateChange.class);
        // Selects this element's changes at or before date, newest first, and returns the state of
        // the first one. For changes at 10:00 (true) and 11:00 (false) with date 10:30, the result
        // is true. It is null when the element has no change by that date.
        cq.orderBy(cb.desc(root.get("time")));
        cq.where(
                cb.equal(root.get("elementId"), id),
                cb.equal(root.get("elementType"), type),
                cb.lessThanOrEqualTo(root.get("time"), date)
        );
        Query query = em.createQuery(cq);
        List<StateChange> result = (List<StateChange>) query.getResultList();
        if (result.size() > 0) {
            return result.get(0).getState();
        }

        return null;
    }

    /**
     * Appends one parenthesised clause per id to the caller's list, with the id and the text of
     * type formatted into the SQL. An empty id list adds nothing.
     */
    private void buildElementsCondition(List<Long> ids, ElementType type, List<String> elementsConditions) {
        for (Long id : ids) {
            String elementCondition = String.format("(elementId = %d AND elementType = '%s')", id, type.toString());
            elementsConditions.add(elementCondition);
        }
    }

    private void closeEntityManager(EntityManager em) {
        // A transaction is still active only if commit was not reached, for example after an
        // exception. It is rolled back before the manager is closed.
        if (em.getTransaction().isActive()) {
            em.getTransaction().rollback();
        }
        em.close();
    }

    @Override
    public void deleteReadLogEntries() {
        EntityManager em = emf.createEntityManager();
        try {
            em.getTransaction().begin();
            // A native bulk delete that removes only log entries already flagged as read.
            Query query = em.createNativeQuery("DELETE FROM log_entries WHERE read = true");
            query.executeUpdate();
            em.getTransaction().commit();
        } finally {
            closeEntityManager(em);
        }
    }

    @Override
    public SwitchEntity findSwitchByDpid(DataPathId dpid) {
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        // Switches are matched on the string form of the dpid. The first match is returned, or
        // null when none exists.
        dqd.addFilter("dpid", FilterOperator.EQ, dpid.toString());
        List<SwitchEntity> result = search(SwitchEntity.class, dqd);
        if (result.size() == 0) {
            return null;
        } else {
            return result.get(0);
        }
    }

    @Override
    public LinkEntity findLink(TopologyLink topologyLink) {
        //look up switches
        SwitchEntity firstSwitch = findSwitchByDpid(topologyLink.getFirstConnectionPoint().getDpid());
        // Both endpoint switches are resolved by dpid and the port numbers converted to long
        // values, because links are stored against switch entities and port numbers.
        SwitchEntity secondSwitch = findSwitchByDpid(topologyLink.getSecondConnectionPoint().getDpid());

        //get port numbers
        long firstPort = topologyLink.getFirstConnectionPoint().getPort().toLong();
        long secondPort = topologyLink.getSecondConnectionPoint().getPort().toLong();

        //check if link exists
        DatabaseQueryDetails firstDqd = new DatabaseQueryDetails();
        firstDqd.addFilter("firstDeviceEntity", FilterOperator.EQ, firstSwitch);
        firstDqd.addFilter("firstPort", FilterOperator.EQ, firstPort);
        firstDqd.addFilter("secondDeviceEntity", FilterOperator.EQ, secondSwitch);
        firstDqd.addFilter("secondPort", FilterOperator.EQ, secondPort);
        List<LinkEntity> firstResult = search(LinkEntity.class, firstDqd);
        // Links are stored with a direction, so the given order is tried first and then the
        // swapped order. A link given as A port 1 to B port 2 but stored as B 2 to A 1 is found by
        // the second query.
        if (!firstResult.isEmpty()) {
            return firstResult.get(0);
        }

        //switched first connection point and second connection point
        DatabaseQueryDetails reverseDqd = new DatabaseQueryDetails();
        reverseDqd.addFilter("firstDeviceEntity", FilterOperator.EQ, secondSwitch);
        reverseDqd.addFilter("firstPort", FilterOperator.EQ, secondPort);
        reverseDqd.addFilter("secondDeviceEntity", FilterOperator.EQ, firstSwitch);
        reverseDqd.addFilter("secondPort", FilterOperator.EQ, firstPort);
        List<LinkEntity> reverseResult = search(LinkEntity.class, reverseDqd);
        if (!reverseResult.isEmpty()) {
            return reverseResult.get(0);
        }

        return null;
    }

    @Override
    public Set<LinkEntity> findSwitchLinks(ConnectionPoint connectionPoint) {
        //look up switch
        SwitchEntity s = findSwitchByDpid(connectionPoint.getDpid());

        //get port number
        long p = connectionPoint.getPort().toLong();

        //find links on either end
        DatabaseQueryDetails firstDqd = new DatabaseQueryDetails();
        firstDqd.addFilter("firstDeviceEntity", FilterOperator.EQ, s);
        firstDqd.addFilter("firstPort", FilterOperator.EQ, p);
        List<LinkEntity> firstResult = search(LinkEntity.class, firstDqd);

        DatabaseQueryDetails secondDqd = new DatabaseQueryDetails();
        secondDqd.addFilter("secondDeviceEntity", FilterOperator.EQ, s);
        secondDqd.addFilter("secondPort", FilterOperator.EQ, p);
        List<LinkEntity> secondResult = search(LinkEntity.class, secondDqd);

        // The set merges both query results, so a link returned by both queries appears once. Only
        // links whose first device is a SwitchEntity are added.
        Set<LinkEntity> linkEntities = new HashSet<>();
        for (LinkEntity linkEntity : firstResult) {
            if (linkEntity.getFirstDeviceEntity() instanceof SwitchEntity) {
                linkEntities.add(linkEntity);
            }
        }

        for (LinkEntity linkEntity : secondResult) {
            if (linkEntity.getFirstDeviceEntity() instanceof SwitchEntity) {
                linkEntities.add(linkEntity);
            }
        }

        return new HashSet<>(linkEntities);
    }

    @Override
    public Set<LinkEntity> findSwitchLinks(SwitchEntity switchEntity) {
        //find links on either end
        DatabaseQueryDetails firstDqd = new DatabaseQueryDetails();
        firstDqd.addFilter("firstDeviceEntity", FilterOperator.EQ, switchEntity);
        List<LinkEntity> firstResult = search(LinkEntity.class, firstDqd);

        DatabaseQueryDetails secondDqd = new DatabaseQueryDetails();
        secondDqd.addFilter("secondDeviceEntity", FilterOperator.EQ, switchEntity);
        List<LinkEntity> secondResult = search(LinkEntity.class, secondDqd);

        Set<LinkEntity> linkEntities = new HashSet<>();
        for (LinkEntity linkEntity : firstResult) {
            if (linkEntity.getFirstDeviceEntity() instanceof SwitchEntity) {
                linkEntities.add(linkEntity);
            }
        }

        for (LinkEntity linkEntity : secondResult) {
            if (linkEntity.getFirstDeviceEntity() instanceof SwitchEntity) {
                linkEntities.add(linkEntity);
            }
        }

        return new HashSet<>(linkEntities);
    }

    @Override
    public List<PortEntity> findSwitchPorts(SwitchEntity switchEntity) {
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        // Returns the ports whose switchEntity equals the given switch, in the default order of
        // search.
        dqd.addFilter("switchEntity", FilterOperator.EQ, switchEntity);

        return search(PortEntity.class, dqd);
    }

    @Override
    public Set<LinkEntity> getRouterLinks(RouterEntity routerEntity) {
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        // Matches only links whose first end is this router; the list is returned as a set.
        dqd.addFilter("firstDeviceEntity", FilterOperator.EQ, routerEntity);
        List<LinkEntity> result = search(LinkEntity.class, dqd);
        return new HashSet<>(result);
    }

}
