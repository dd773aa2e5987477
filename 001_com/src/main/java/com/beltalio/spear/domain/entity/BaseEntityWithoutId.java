package com.beltalio.spear.domain.entity;

import java.io.Serializable;

import javax.persistence.MappedSuperclass;

/**
 * Root of all entities. It holds the version column and the equality by id; the id is declared by
 * BaseEntity, Element and DeviceEntity.
 */
@MappedSuperclass
public abstract class BaseEntityWithoutId implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Long version;

    public abstract Long getId();

    /**
     * Rows loaded separately are equal when they are of the same class and have the same id. An
     * entity not saved yet equals only itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return getId() != null && getId().equals(((BaseEntityWithoutId) o).getId());
    }

    @Override
    public int hashCode() {
        return getId() != null ? getId().hashCode() : 0;
    }
}
