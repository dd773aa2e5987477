/*
 * Spring Data JPA and QueryDSL access to HostIsolationEntity rows, each linking two networks; the
 * custom queries match a network on either side of the pair and fetch both network ends in the
 * same query.
 */
package com.beltalio.spear.dao.repository.api;

import com.beltalio.spear.domain.entity.HostIsolationEntity;

import java.util.List;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;
import org.springframework.data.repository.query.Param;

public interface HostIsolationEntityRepository extends JpaRepository<HostIsolationEntity, Long>,
        QueryDslPredicateExecutor<HostIsolationEntity>
{
    /**
     * Order-insensitive lookup: firstId 3 and secondId 7 match a row stored as (3,7) or as (7,3);
     * Spring Data returns null when nothing matches.
     */
    @Query("SELECT h FROM HostIsolationEntity h WHERE (h.firstNetwork.id = :firstId AND h.secondNetwork.id = :secondId)" +
            " OR (h.secondNetwork.id = :firstId AND h.firstNetwork.id = :secondId)")
    @EntityGraph(attributePaths = {"firstNetwork", "secondNetwork"})
    HostIsolationEntity getByNetworks(@Param("firstId") Long firstId, @Param("secondId") Long secondId);

    @Query("SELECT h FROM HostIsolationEntity h WHERE h.firstNetwork.id = :networkId OR h.secondNetwork.id = :networkId")
    @EntityGraph(attributePaths = {"firstNetwork", "secondNetwork"})
    List<HostIsolationEntity> getByNetwork(@Param("networkId") Long networkId);
}
