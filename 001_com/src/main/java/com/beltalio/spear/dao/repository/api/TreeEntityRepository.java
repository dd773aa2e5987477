/*
 * Spring Data JPA CRUD and paging for TreeEntity rows with Long ids.
 */
package com.beltalio.spear.dao.repository.api;

import com.beltalio.spear.domain.entity.TreeEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TreeEntityRepository extends JpaRepository<TreeEntity, Long> {}
