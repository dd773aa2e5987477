/*
 * Spring Data JPA access to RouterEntity, with one query loading every router together with its
 * mainLink, links and connection test targets.
 */
package com.beltalio.spear.dao.repository.api;

import com.beltalio.spear.domain.entity.RouterEntity;

import java.util.List;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface RouterEntityRepository extends JpaRepository<RouterEntity, Long>
{
    /**
     * distinct removes duplicate root rows produced when the entity graph joins the collections.
     */
    @EntityGraph(attributePaths = {"mainLink", "links", "connectionTestTargetEntities"})
    @Query("select distinct r from RouterEntity r")
    List<RouterEntity> findAllWithLinksAndConnectionTestTargets();
}
