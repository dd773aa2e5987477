package com.beltalio.spear.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link Element}.
 */
@StaticMetamodel(Element.class)
public abstract class Element_
        extends com.beltalio.spear.model.BaseEntity_ {

    /**
     * Description.
     */
    public static volatile SingularAttribute<Element, String> description;

    /**
     * Name.
     */
    public static volatile SingularAttribute<Element, String> name;

}
