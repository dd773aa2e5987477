/*
 * Persists a trigger element in the triggers table as a subtype of Element, holding a TriggerType
 * plus separate optional groups of settings for a switch port, a router and a nosdnedge object.
 * The switch port group uses the switch, port number, SwitchPortTriggerType and two BigDecimal
 * thresholds. The router group uses the router and RouterTriggerType. Activation and deactivation
 * limits and a default state sit beside these groups. Nothing here checks that the filled fields
 * match the type, so callers decide which group to set.
 */
package com.beltalio.spear.domain.entity;

import com.beltalio.spear.domain.entity.enums.NosdnedgeTriggerType;
import com.beltalio.spear.domain.entity.enums.RouterTriggerType;
import com.beltalio.spear.domain.entity.enums.SwitchPortTriggerType;
import com.beltalio.spear.domain.entity.enums.TriggerType;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "triggers")
public class Trigger extends Element {

    private static final long serialVersionUID = 1L;

    /**
     * Used by JPA to create instances when loading rows; every field keeps its default, with
     * defaultState false.
     */
    public Trigger() {
    }

    /**
     * Fills id, name and description, which are inherited from Element, plus the type; all device
     * links, thresholds and limits stay unset.
     */
    public Trigger(Long id, String name, String description, TriggerType type) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
    }

    /**
     * Same as the constructor above but leaves id unset, for a trigger that has not been stored
     * yet.
     */
    public Trigger(String name, String description, TriggerType type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    /**
     * Stored as the constant's name, so renaming a TriggerType constant breaks existing rows,
     * while reordering constants does not.
     */
    @Enumerated(EnumType.STRING)
    private TriggerType type;

    /**
     * Starts as false on new objects; a row whose column is NULL is handled by getDefaultState.
     */
    private Boolean defaultState = false;

    /**
     * Many triggers may point at one switch; together with portNumber it picks the port that the
     * switch port settings refer to.
     */
    @ManyToOne
    private SwitchEntity switchEntity;

    private Long portNumber;

    @Enumerated(EnumType.STRING)
    private SwitchPortTriggerType switchPortTriggerType;

    /**
     * Precision 15 with scale 9 leaves 6 digits before the point, so the largest storable
     * threshold is 999999.999999999; values needing more than nine decimals exceed the column's
     * scale.
     */
    @Column(precision = 15, scale = 9)
    private BigDecimal switchPortTriggerActivationValue;

    @Column(precision = 15, scale = 9)
    private BigDecimal switchPortTriggerDeactivationValue;

    /**
     * Independent of switchEntity, so both references can be set on the same trigger.
     */
    @ManyToOne
    private RouterEntity routerEntity;

    @Enumerated(EnumType.STRING)
    private RouterTriggerType routerTriggerType;

    /**
     * Many triggers may share one nosdnedge object, paired with nosdnedgeTriggerType below.
     */
    @ManyToOne
    private NosdnedgeEntity nosdnedgeEntity;

    @Enumerated(EnumType.STRING)
    private NosdnedgeTriggerType nosdnedgeTriggerType;

    /**
     * Primitive, so a new trigger starts with a limit of 0 rather than null.
     */
    private int activationLimit;

    private int deactivationLimit;

    public TriggerType getType() {
        return type;
    }

    public void setType(TriggerType type) {
        this.type = type;
    }

    public SwitchEntity getSwitchEntity() {
        return switchEntity;
    }

    public void setSwitchEntity(SwitchEntity switchEntity) {
        this.switchEntity = switchEntity;
    }

    public Long getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(Long portNumber) {
        this.portNumber = portNumber;
    }

    public SwitchPortTriggerType getSwitchPortTriggerType() {
        return switchPortTriggerType;
    }

    public void setSwitchPortTriggerType(SwitchPortTriggerType switchPortTriggerType) {
        this.switchPortTriggerType = switchPortTriggerType;
    }

    public BigDecimal getSwitchPortTriggerActivationValue() {
        return switchPortTriggerActivationValue;
    }

    public void setSwitchPortTriggerActivationValue(BigDecimal switchPortTriggerActivationValue) {
        this.switchPortTriggerActivationValue = switchPortTriggerActivationValue;
    }

    public BigDecimal getSwitchPortTriggerDeactivationValue() {
        return switchPortTriggerDeactivationValue;
    }

    public void setSwitchPortTriggerDeactivationValue(BigDecimal switchPortTriggerDectivationValue) {
        this.switchPortTriggerDeactivationValue = switchPortTriggerDectivationValue;
    }

    public RouterEntity getRouterEntity() {
        return routerEntity;
    }

    public void setRouterEntity(RouterEntity routerEntity) {
        this.routerEntity = routerEntity;
    }

    public NosdnedgeEntity getNosdnedgeEntity() {
        return nosdnedgeEntity;
    }

    public void setNosdnedgeEntity(NosdnedgeEntity nosdnedgeEntity) {
        this.nosdnedgeEntity = nosdnedgeEntity;
    }

    public int getActivationLimit() {
        return activationLimit;
    }

    public void setActivationLimit(int activationLimit) {
        this.activationLimit = activationLimit;
    }

    public int getDeactivationLimit() {
        return deactivationLimit;
    }

    public void setDeactivationLimit(int deactivationLimit) {
        this.deactivationLimit = deactivationLimit;
    }

    /**
     * Maps a NULL column to false so callers always get a primitive and unboxing cannot throw.
     */
    public boolean getDefaultState() {
        return defaultState == null ? false : defaultState;
    }

    /**
     * Takes a primitive, so this setter can never store null.
     */
    public void setDefaultState(boolean defaultState) {
        this.defaultState = defaultState;
    }

    public RouterTriggerType getRouterTriggerType() {
        return routerTriggerType;
    }

    public void setRouterTriggerType(RouterTriggerType routerTriggerType) {
        this.routerTriggerType = routerTriggerType;
    }
}
