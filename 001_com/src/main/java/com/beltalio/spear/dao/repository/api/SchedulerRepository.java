/*
 * Spring Data JPA CRUD and paging for Scheduler entities with Long ids.
 */
package com.beltalio.spear.dao.repository.api;

import com.beltalio.spear.domain.entity.Scheduler;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SchedulerRepository  extends JpaRepository<Scheduler, Long> {}
