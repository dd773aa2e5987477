package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link Element}.
 */
@StaticMetamodel(Element.class)
public abstract class Element_
        extends BaseEntityWithoutId_ {

    /**
     * Id, declared here as Element declares it.
     */
    public static volatile SingularAttribute<Element, Long> id;

    /**
     * Description.
     */
    public static volatile SingularAttribute<Element, String> description;

    /**
     * Name.
     */
    public static volatile SingularAttribute<Element, String> name;

}
