package com.beltalio.spear.domain.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Base of the entities that own a table of their own. Only the id is added here; name and
 * description are declared by the subclasses that have them.
 */
@MappedSuperclass
public abstract class BaseEntity extends BaseEntityWithoutId {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    protected Long id;

    public Long getId() {
        return id;
    }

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
        return id != null && id.equals(((BaseEntity) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
