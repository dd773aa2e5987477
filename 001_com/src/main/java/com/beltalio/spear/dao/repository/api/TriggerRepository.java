/*
 * Spring Data JPA CRUD and paging for Trigger entities with Long ids.
 */
package com.beltalio.spear.dao.repository.api;

import com.beltalio.spear.domain.entity.Trigger;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TriggerRepository extends JpaRepository<Trigger, Long> {}
