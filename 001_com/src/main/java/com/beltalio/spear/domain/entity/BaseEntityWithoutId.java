package com.beltalio.spear.domain.entity;

import java.io.Serializable;

import javax.persistence.MappedSuperclass;

/**
 * Root of all entities. It holds only the version column; the id is declared by BaseEntity,
 * Element and DeviceEntity.
 */
@MappedSuperclass
public abstract class BaseEntityWithoutId implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Long version;
}
