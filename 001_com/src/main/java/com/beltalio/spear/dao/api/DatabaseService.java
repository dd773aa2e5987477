/*
 * Declares the persistence contract the rest of the program calls: QueryDSL query and DML
 * builders, generic CRUD, count and search over entity classes that extend BaseEntityWithoutId,
 * and lookups of network elements, links and statistics. Searches, counts and filtered deletes
 * take a DatabaseQueryDetails that describes filters, ordering and paging. A delete or update
 * clause is built with getDeleteQuery or getUpdateQuery, narrowed by the caller with where, and
 * then passed to execute, as DatabaseCleaner does.
 */
package com.beltalio.spear.dao.api;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.MacAddress;
import com.mysema.query.dml.DMLClause;
import com.mysema.query.jpa.impl.JPADeleteClause;
import com.mysema.query.jpa.impl.JPAQuery;
import com.mysema.query.jpa.impl.JPAUpdateClause;
import com.mysema.query.types.EntityPath;
import com.beltalio.spear.businesslogic.connectiontester.model.RouterWANQualityStatistics;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.dao.helpers.CallbackType;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.domain.entity.BaseEntityWithoutId;
import com.beltalio.spear.domain.entity.Element;
import com.beltalio.spear.domain.entity.HostEntity;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.NosdnedgeEntity;
import com.beltalio.spear.domain.entity.RouterEntity;
import com.beltalio.spear.domain.entity.StateChange;
import com.beltalio.spear.domain.entity.SwitchEntity;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

public interface DatabaseService {
    // Query DSL methods
    JPAQuery getQuery();

    /**
     * The returned clause has no conditions yet; callers add where conditions before passing it to
     * execute.
     */
    JPADeleteClause getDeleteQuery(EntityPath<?> path);

    JPAUpdateClause getUpdateQuery(EntityPath<?> path);

    /**
     * Accepts any QueryDSL DMLClause, such as the delete and update clauses above; the long result
     * follows DMLClause, which reports the number of affected rows.
     */
    long execute(DMLClause query);

    // Callback methods
    void registerCallback(Class entity, CallbackType callbackType, Runnable callback);

    // CRUD core methods
    <T extends BaseEntityWithoutId> void save(T entity);

    <T extends BaseEntityWithoutId> T get(Class<T> entity, Long id);

    <T extends BaseEntityWithoutId> void update(T entity);

    <T extends BaseEntityWithoutId> List<T> getAll(Class<T> entity);

    <T extends BaseEntityWithoutId> List<T> search(Class<T> entity, DatabaseQueryDetails queryDetails);

    <T extends BaseEntityWithoutId> void delete(T entity);

    <T extends BaseEntityWithoutId> void delete(Class<T> entity, Long id);

    <T extends BaseEntityWithoutId> void delete(Class<T> entity, DatabaseQueryDetails queryDetails);

    <T extends BaseEntityWithoutId> void deleteAll(Class<T> entity);

    // Count methods
    <T extends BaseEntityWithoutId> Long count(Class<T> entity);

    <T extends BaseEntityWithoutId> Long count(Class<T> entity, DatabaseQueryDetails queryDetails);

    // Other methods
    <T extends BaseEntityWithoutId> boolean any(Class<T> entity, DatabaseQueryDetails queryDetails);

    Long getLowestConditionPriority();

    /**
     * Overload taking an element id; {@code getElementLastStateAtDate(Element, Date)} takes the Element itself.
     */
    Boolean getElementLastStateAtDate(Long elementId, Date date);

    /**
     * Spring's Transactional marks this call to run inside a transaction; results are limited to
     * the given router and the period between dateFrom and dateTo.
     */
    @Transactional
    List<RouterWANQualityStatistics> getRouterStatistics(RouterEntity routerEntity, Date dateFrom, Date dateTo);

    /**
     * Takes its time bounds as strings and pages the rows with limit and offset; each row comes
     * back as a raw Object array.
     */
    List<Object[]> getStatistics(String timeFrom, String timeTo, List<Long> elementIds, Integer limit, Integer offset);

    /**
     * Takes the same time and element filters as getStatistics but no paging, so a caller can
     * count every matching row behind a paged view.
     */
    Long getStatisticsCount(String timeFrom, String timeTo, List<Long> elementIds);

    Boolean getElementLastStateAtDate(Element element, Date date);

    List<StateChange> getElementStateChanges(Long elementId);

    void deleteReadLogEntries();

    Map<Long, Element> getElementsMap();

    HostEntity findHostByMac(MacAddress macAddress);

    RouterEntity findRouterByMac(MacAddress macAddress);

    /**
     * Keyed by DataPathId, the same type findSwitchByDpid looks up.
     */
    Map<DataPathId, SwitchEntity> getAllSwitches();

    SwitchEntity findSwitchByDpid(DataPathId dpid);

    LinkEntity findLink(TopologyLink link);

    /**
     * Overload taking a ConnectionPoint; {@code findSwitchLinks(SwitchEntity)} takes the SwitchEntity.
     */
    Set<LinkEntity> findSwitchLinks(ConnectionPoint connectionPoint);

    Set<LinkEntity> findSwitchLinks(SwitchEntity switchEntity);

    Set<LinkEntity> getRouterLinks(RouterEntity router);

    Set<LinkEntity> getNosdnedgeLinks(NosdnedgeEntity nosdnedgeEntity);

    /**
     * Takes a Set, so each MAC address appears at most once per call.
     */
    void updateHostsLastSeen(Set<MacAddress> macAddressSet);

    void resetElementsChangesCounters();
}
