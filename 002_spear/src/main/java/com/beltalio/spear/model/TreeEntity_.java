/*
 * JPA static metamodel for TreeEntity; the provider populates these handles so Criteria queries
 * can refer to name, description, both root switches and the links collection without string
 * attribute names.
 */
package com.beltalio.spear.model;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TreeEntity.class)
public abstract class TreeEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<TreeEntity, SwitchEntity> mainRoot;
    public static volatile SingularAttribute<TreeEntity, String> description;
    public static volatile SingularAttribute<TreeEntity, String> name;
    public static volatile CollectionAttribute<TreeEntity, LinkEntity> links;
    public static volatile SingularAttribute<TreeEntity, SwitchEntity> backupRoot;
}
