/*
 * Spring Data JPA CRUD for Condition entities, plus one derived query.
 */
package com.beltalio.spear.dao.repository.api;

import com.beltalio.spear.domain.entity.Condition;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConditionRepository extends JpaRepository<Condition, Long> {

    /**
     * Derived query returning every Condition sorted by priority, lowest first.
     */
    List<Condition> findAllByOrderByPriorityAsc();
}
