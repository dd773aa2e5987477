/*
 * JPA static metamodel for SwitchEntity. It is filled by the provider and adds switch attributes
 * to those inherited through DeviceEntity_.
 */
package com.beltalio.spear.domain.entity;

import com.hp.of.lib.dt.DataPathId;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SwitchEntity.class)
public abstract class SwitchEntity_ extends DeviceEntity_ {

    public static volatile SingularAttribute<SwitchEntity, DataPathId> dpid;
    /**
     * The lower-case name follows the field openflowversion, not the accessors getOpenFlowVersion
     * and setOpenFlowVersion.
     */
    public static volatile SingularAttribute<SwitchEntity, Byte> openflowversion;
    public static volatile SingularAttribute<SwitchEntity, String> model;
    public static volatile SingularAttribute<SwitchEntity, Integer> stateChangeCount;

}
