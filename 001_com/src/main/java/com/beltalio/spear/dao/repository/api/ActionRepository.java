/*
 * Spring Data JPA CRUD and paging for Action entities with Long ids.
 */
package com.beltalio.spear.dao.repository.api;

import com.beltalio.spear.domain.entity.Action;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ActionRepository extends JpaRepository<Action, Long> {}
