/*
 * Declares the persistence contract. It offers generic save, get, update, delete, count and search
 * over any entity class extending BaseEntityWithoutId, with DatabaseQueryDetails carrying filters,
 * ordering and paging. It adds lookups for switches, ports, links, routers, statistics and element
 * state history.
 */
package com.beltalio.spear.dao.api;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.model.BaseEntityWithoutId;
import com.beltalio.spear.model.LinkEntity;
import com.beltalio.spear.model.PortEntity;
import com.beltalio.spear.model.RouterEntity;
import com.beltalio.spear.model.SwitchEntity;
import com.beltalio.spear.model.enums.ElementType;
import com.beltalio.spear.topology.model.ConnectionPoint;
import com.beltalio.spear.topology.model.TopologyLink;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface DatabaseService {

    <T extends BaseEntityWithoutId> void save(T entity);

    <T extends BaseEntityWithoutId> T get(final Class<T> entityClass, Long id);

    <T extends BaseEntityWithoutId> void update(T entity);

    <T extends BaseEntityWithoutId> List<T> getAll(final Class<T> entityClass);

    <T extends BaseEntityWithoutId> List<T> search(final Class<T> entityClass, final DatabaseQueryDetails queryDetails);

    <T extends BaseEntityWithoutId> void delete(T entity);

    <T extends BaseEntityWithoutId> void delete(final Class<T> entityClass, Long id);

    <T extends BaseEntityWithoutId> void delete(final Class<T> entityClass, final DatabaseQueryDetails queryDetails);

    <T extends BaseEntityWithoutId> void deleteAll(final Class<T> entityClass);

    <T extends BaseEntityWithoutId> Long count(final Class<T> entityClass);

    <T extends BaseEntityWithoutId> Long count(final Class<T> entityClass, final DatabaseQueryDetails queryDetails);

    <T extends BaseEntityWithoutId> boolean any(final Class<T> entityClass, final DatabaseQueryDetails queryDetails);

    Long getLowestConditionPriority();

    /**
     * Looks up the state an element of the given type had at the given date, naming the element by
     * id plus type rather than by entity.
     */
    Boolean getElementLastStateAtDate(Long elementId, ElementType elementType, Date date);

    /**
     * Statistics filters take dates as strings and a separate id list for each element kind, and
     * only this method pages, by page and limit.
     */
    List<Object[]> getStatistics(final String startDate, final String endDate, final List<Long> switchIds, final List<Long> portIds, final List<Long> linkIds, final List<Long> routerIds, final Integer page, final Integer limit);

    /**
     * Takes the same filters as getStatistics without paging, which gives the total a caller needs
     * to work out page counts.
     */
    Long getStatisticsCount(final String startDate, final String endDate, final List<Long> switchIds, final List<Long> portIds, final List<Long> linkIds, final List<Long> routerIds);

    void deleteReadLogEntries();

    SwitchEntity findSwitchByDpid(final DataPathId dpid);

    LinkEntity findLink(final TopologyLink topologyLink);

    /**
     * Overloaded by connection point or by switch entity, and both overloads return a set of
     * links.
     */
    Set<LinkEntity> findSwitchLinks(final ConnectionPoint connectionPoint);

    Set<LinkEntity> findSwitchLinks(final SwitchEntity switchEntity);

    List<PortEntity> findSwitchPorts(final SwitchEntity switchEntity);

    Set<LinkEntity> getRouterLinks(final RouterEntity router);
}
