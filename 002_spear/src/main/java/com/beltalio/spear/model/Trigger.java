/*
 * Persists a trigger in the triggers table and converts it to and from the JSON form that clients
 * exchange. The mapping requires a type and a switch; switch-port triggers also carry a port, an
 * event type and activation and deactivation thresholds. fromJson parses user-facing numbers and
 * scales them into the stored form, and toJson reverses that scaling, choosing the largest
 * transfer unit that keeps both thresholds whole. getUnitExponent supplies the power of ten for
 * both directions, so the two must agree for a value to round-trip.
 */
package com.beltalio.spear.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.manager.impl.SpearContext;
import com.beltalio.spear.model.enums.SwitchPortTriggerType;
import com.beltalio.spear.model.enums.TriggerType;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "triggers")
public class Trigger extends Element {
    private static final long serialVersionUID = 1L;
    /**
     * Stored by enum constant name, so renaming a TriggerType constant leaves existing rows
     * unmappable.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private TriggerType type;
    /**
     * Declared non-null in the mapping, so a switch must be set before persisting, while fromJson
     * sets it only for SWITCH_PORT triggers.
     */
    @ManyToOne
    @JoinColumn(nullable = false)
    private SwitchEntity switchEntity;
    /**
     * fromJson fills in port, event type and both thresholds only for SWITCH_PORT triggers.
     */
    private Long portNumber;
    @Enumerated(EnumType.STRING)
    private SwitchPortTriggerType switchPortTriggerType;
    // transfer values in Gbps, load values as a fraction of 1
    @Column(scale = 9, precision = 15)
    private BigDecimal switchPortTriggerActivationValue;
    /**
     * Scale 9 keeps nine decimal places, enough for one bps expressed in Gbps (0.000000001), and
     * precision 15 leaves six integer digits.
     */
    @Column(scale = 9, precision = 15)
    private BigDecimal switchPortTriggerDeactivationValue;

    public Trigger() {
    }

    /**
     * Assigns the inherited id, name and description directly and sets no switch, so
     * setSwitchEntity is still needed before persisting.
     */
    public Trigger(Long id, String name, String description, TriggerType type) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public Trigger(String name, String description, TriggerType type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public void fromJson(JsonNode triggerJson) {
        SwitchPortTriggerType switchPortTriggerType;

        ObjectNode triggerNode = (ObjectNode) triggerJson;
        String name = NodeParser.getString(triggerNode, "name");
        String description =  NodeParser.getString(triggerNode, "description");
        // valueOf throws IllegalArgumentException for a name that matches no TriggerType constant,
        // and NullPointerException when getString yields null.
        TriggerType type = TriggerType.valueOf(NodeParser.getString(triggerNode, "type"));
        this.setName(name);
        this.setDescription(description);
        this.setType(type);
        switch (type) {
            case SWITCH_PORT:
                switchPortTriggerType = SwitchPortTriggerType.valueOf(NodeParser.getString(triggerNode, "eventType"));
                // The switch is looked up by the switchID value through SpearContext.getDBS().
                this.setSwitchEntity(SpearContext.getDBS().get(SwitchEntity.class, NodeParser.getLong(triggerNode, "switchID")));
                this.setPortNumber(NodeParser.getLong(triggerNode, "portNumber"));
                this.setSwitchPortTriggerType(switchPortTriggerType);
                switch (switchPortTriggerType) {
                    case LOAD_ABOVE:
                    case LOAD_BELOW: {
                        BigDecimal switchPortTriggerActivationValue = new BigDecimal(NodeParser.getString(triggerNode, "loadPercentActivation"));
                        BigDecimal switchPortTriggerDeactivationValue;
                        // A missing deactivation value falls back to the activation value, so both
                        // thresholds coincide.
                        if (NodeParser.getString(triggerNode, "loadPercentDeactivation") == null) {
                            switchPortTriggerDeactivationValue = switchPortTriggerActivationValue;
                        } else {
                            switchPortTriggerDeactivationValue = new BigDecimal(NodeParser.getString(triggerNode, "loadPercentDeactivation"));
                        }

                        // Percent becomes a fraction, so 75 becomes 0.75; dividing by 100 always
                        // terminates, so divide without a MathContext cannot throw
                        // ArithmeticException here.
                        switchPortTriggerActivationValue = switchPortTriggerActivationValue.divide(new BigDecimal(100));
                        switchPortTriggerDeactivationValue = switchPortTriggerDeactivationValue.divide(new BigDecimal(100));

                        this.setSwitchPortTriggerActivationValue(switchPortTriggerActivationValue);
                        this.setSwitchPortTriggerDeactivationValue(switchPortTriggerDeactivationValue);
                        break;
                    }
                    case DOWNLOAD_ABOVE:
                    case DOWNLOAD_BELOW:
                    case UPLOAD_ABOVE:
                    case UPLOAD_BELOW:
                    case TRANSFER_ABOVE:
                    case TRANSFER_BELOW: {
                        // getUnitExponent switches on this string, so a missing transferUnit
                        // throws NullPointerException and an unknown one is treated as Gbps.
                        String transferUnit = NodeParser.getString(triggerNode, "transferUnit");
                        BigDecimal switchPortTriggerActivationValue = new BigDecimal(NodeParser.getString(triggerNode, "transferValueActivation"));
                        BigDecimal switchPortTriggerDeactivationValue;
                        if (NodeParser.getString(triggerNode, "transferValueDeactivation") == null) {
                            switchPortTriggerDeactivationValue = switchPortTriggerActivationValue;
                        } else {
                            switchPortTriggerDeactivationValue = new BigDecimal(NodeParser.getString(triggerNode, "transferValueDeactivation"));
                        }
                        // Converts to Gbps: 500 with MBPS gives exponent 3, and 500 / 1000 = 0.5.
                        // Math.pow gives exact doubles for these powers of ten, so new
                        // BigDecimal(double) is exactly 1000 and the division terminates.
                        switchPortTriggerActivationValue = switchPortTriggerActivationValue.divide(new BigDecimal(Math.pow(10, getUnitExponent(transferUnit))));
                        switchPortTriggerDeactivationValue = switchPortTriggerDeactivationValue.divide(new BigDecimal(Math.pow(10, getUnitExponent(transferUnit))));
                        this.setSwitchPortTriggerActivationValue(switchPortTriggerActivationValue);
                        this.setSwitchPortTriggerDeactivationValue(switchPortTriggerDeactivationValue);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            default: {
                break;
            }
        }
    }

    /**
     * Builds a fresh node; type must be set, and for SWITCH_PORT so must the switch and event
     * type, or dereferencing them throws NullPointerException.
     */
    public ObjectNode toJson() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode triggerNode = mapper.createObjectNode();
        NodeBuilder.put(triggerNode, "id", this.getId());
        NodeBuilder.put(triggerNode, "name", this.getName());
        NodeBuilder.put(triggerNode, "description", this.getDescription());
        NodeBuilder.put(triggerNode, "type", this.getType().toString());
        switch (this.getType()) {
            case SWITCH_PORT:
                NodeBuilder.put(triggerNode, "switchID", this.getSwitchEntity().getId());
                NodeBuilder.put(triggerNode, "portNumber", this.getPortNumber());
                NodeBuilder.put(triggerNode, "eventType", this.getSwitchPortTriggerType().toString());
                switch (this.getSwitchPortTriggerType()) {
                    case LOAD_ABOVE:
                    case LOAD_BELOW:
                        // Reverses fromJson's scaling: a stored 0.750000000 becomes 75.000000000,
                        // stripTrailingZeros gives 75, and toPlainString keeps a value such as 100
                        // from printing as 1E+2.
                        BigDecimal activationLoadPercent = this.getSwitchPortTriggerActivationValue().multiply(BigDecimal.valueOf(100L)).stripTrailingZeros();
                        NodeBuilder.put(triggerNode, "loadPercentActivation", activationLoadPercent.toPlainString());

                        BigDecimal deactivationLoadPercent = this.getSwitchPortTriggerDeactivationValue().multiply(BigDecimal.valueOf(100L)).stripTrailingZeros();
                        NodeBuilder.put(triggerNode, "loadPercentDeactivation", deactivationLoadPercent.toPlainString());
                        break;
                    case DOWNLOAD_ABOVE:
                    case DOWNLOAD_BELOW:
                    case UPLOAD_ABOVE:
                    case UPLOAD_BELOW:
                    case TRANSFER_ABOVE:
                    case TRANSFER_BELOW:
                        // Both thresholds are written in one shared unit: 0.5 and 0.25 Gbps are
                        // not whole in GBPS but become 500 and 250 in MBPS, so MBPS is chosen.
                        String unit = getOptimalUnit(this.getSwitchPortTriggerActivationValue(), this.getSwitchPortTriggerDeactivationValue());
                        NodeBuilder.put(triggerNode, "transferUnit", unit);

                        BigDecimal activationTransferValue = this.getSwitchPortTriggerActivationValue();
                        BigDecimal deactivationTransferValue = this.getSwitchPortTriggerDeactivationValue();

                        // BigDecimal.valueOf(double) turns 1000.0 into a scale-1 decimal, which is
                        // why trailing zeros are stripped before the plain string is written.
                        activationTransferValue = activationTransferValue.multiply(BigDecimal.valueOf(Math.pow(10, getUnitExponent(unit))));
                        NodeBuilder.put(triggerNode, "transferValueActivation", activationTransferValue.stripTrailingZeros().toPlainString());

                        deactivationTransferValue = deactivationTransferValue.multiply(BigDecimal.valueOf(Math.pow(10, getUnitExponent(unit))));
                        NodeBuilder.put(triggerNode, "transferValueDeactivation", deactivationTransferValue.stripTrailingZeros().toPlainString());
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return triggerNode;
    }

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

    // power of ten that converts a value in Gbps into the given unit
    private Integer getUnitExponent(String unit) {
        switch (unit) {
            case "GBPS":
                return 0;
            case "MBPS":
                return 3;
            case "KBPS":
                return 6;
            case "BPS":
                return 9;
            default:
                return 0;
        }
    }

    // largest unit in which both values are whole numbers
    private String getOptimalUnit(BigDecimal value1, BigDecimal value2) {
        String units[] = {"GBPS", "MBPS", "KBPS", "BPS"};
        for (String unit : units) {
            if (isZero(value1.multiply(BigDecimal.valueOf(Math.pow(10, getUnitExponent(unit)))).remainder(BigDecimal.ONE)) &&
                    isZero(value2.multiply(BigDecimal.valueOf(Math.pow(10, getUnitExponent(unit)))).remainder(BigDecimal.ONE))) {
                return unit;
            }
        }
        return "BPS";
    }

    /**
     * compareTo ignores scale, so 0.000 counts as zero, whereas equals would not match it against
     * BigDecimal.ZERO.
     */
    private Boolean isZero(BigDecimal dec) {
        return dec.compareTo(BigDecimal.ZERO) == 0;
    }
}
