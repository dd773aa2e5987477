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
}
