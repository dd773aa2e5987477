/*
 * JPA static metamodel for TreeEntity, filled by the provider, naming the tree's roots, text
 * fields and links for Criteria queries.
 */
package com.beltalio.spear.domain.entity;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TreeEntity.class)
public abstract class TreeEntity_ extends BaseEntity_ {

    public static volatile SingularAttribute<TreeEntity, SwitchEntity> mainRoot;
    public static volatile SingularAttribute<TreeEntity, SwitchEntity> backupRoot;

    public static volatile SingularAttribute<TreeEntity, String> name;
    public static volatile SingularAttribute<TreeEntity, String> description;
    /**
     * A CollectionAttribute rather than a SingularAttribute because links is a many-to-many
     * Collection; queries join through it to reach LinkEntity rows.
     */
    public static volatile CollectionAttribute<TreeEntity, LinkEntity> links;

}
