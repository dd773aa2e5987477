/*
 * Converts Trigger entities to and from JSON, with fields that depend on whether the trigger
 * watches a router or a switch port and on its event type. Router WAN-quality events carry integer
 * limits. Switch-port transfer values are held at the GBPS scale (exponent 0) and written in the
 * coarsest unit that shows both limits as whole numbers, with that unit alongside. Load values are
 * held as fractions and written as percentages. fromJson reverses these scalings, resolves the
 * router or switch by id through DatabaseService and clears the other reference; a missing
 * deactivation value falls back to the activation value.
 */
package com.beltalio.spear.converter.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.converter.api.Converter;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.entity.RouterEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.Trigger;
import com.beltalio.spear.domain.entity.enums.RouterTriggerType;
import com.beltalio.spear.domain.entity.enums.SwitchPortTriggerType;
import com.beltalio.spear.domain.entity.enums.TriggerType;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TriggerConverter  implements Converter<Trigger> {

    /**
     * Used only in fromJson to turn routerID or switchID into entities.
     */
    private final DatabaseService databaseService;

    @Autowired
    public TriggerConverter(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    @Override
    public JsonNode toJson(Trigger trigger) {
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode objectNode = objectMapper.createObjectNode();
        NodeBuilder.put(objectNode, "id", trigger.getId());
        NodeBuilder.put(objectNode, "defaultstate", trigger.getDefaultState());
        NodeBuilder.put(objectNode, "name", trigger.getName());
        NodeBuilder.put(objectNode, "description", trigger.getDescription());
        NodeBuilder.put(objectNode, "type", trigger.getType().toString());
        // Trigger types other than ROUTER and SWITCH_PORT get only the common fields above.
        switch (trigger.getType()) {
            case ROUTER:
                NodeBuilder.put(objectNode, "routerID", trigger.getRouterEntity().getId());
                NodeBuilder.put(objectNode, "eventType", trigger.getRouterTriggerType().toString());
                // Only the WAN-quality events carry limits; other router events emit just their
                // event type.
                switch (trigger.getRouterTriggerType()) {
                    case WAN_QUALITY_ABOVE:
                    case WAN_QUALITY_BELOW:
                        NodeBuilder.put(objectNode, "wanQualityValueActivation", trigger.getActivationLimit());
                        NodeBuilder.put(objectNode, "wanQualityValueDeactivation", trigger.getDeactivationLimit());
                        break;
                    default:
                        break;
                }
                break;
            case SWITCH_PORT:
                NodeBuilder.put(objectNode, "switchID", trigger.getSwitchEntity().getId());
                NodeBuilder.put(objectNode, "portNumber", trigger.getPortNumber());
                NodeBuilder.put(objectNode, "eventType", trigger.getSwitchPortTriggerType().toString());
                switch (trigger.getSwitchPortTriggerType()) {
                    case TRANSFER_ABOVE:
                    case TRANSFER_BELOW:
                    case DOWNLOAD_ABOVE:
                    case DOWNLOAD_BELOW:
                    case UPLOAD_ABOVE:
                    case UPLOAD_BELOW:
                        // Example: stored limits 0.0015 and 0.002 fail GBPS (0.0015) and MBPS
                        // (1.5) but are whole at KBPS, so the unit is "KBPS" and the values become
                        // 1500 and 2000.
                        String unit=getOptimalUnit(trigger.getSwitchPortTriggerActivationValue(),trigger.getSwitchPortTriggerDeactivationValue());
                        NodeBuilder.put(objectNode, "transferUnit", unit);
                        BigDecimal activationTransferValue = trigger.getSwitchPortTriggerActivationValue();
                        BigDecimal deactivationTransferValue = trigger.getSwitchPortTriggerDeactivationValue();

                        // Math.pow returns a double, so BigDecimal.valueOf(1000.0) has scale 1 and
                        // 1.5 × 1000.0 gives 1500.00; stripTrailingZeros plus toPlainString yields
                        // "1500" rather than "1500.00" or "1.5E+3". Values are sent as strings to
                        // keep them exact.
                        BigDecimal multipliedActivationTransferValue= activationTransferValue.multiply(BigDecimal.valueOf(Math.pow(10,getUnitExponent(unit).intValue()))) ;
                        NodeBuilder.put(objectNode, "transferValueActivation", multipliedActivationTransferValue.stripTrailingZeros().toPlainString());
                        BigDecimal multipliedDectivationTransferValue=deactivationTransferValue.multiply(BigDecimal.valueOf(Math.pow(10,getUnitExponent(unit).intValue())));
                        NodeBuilder.put(objectNode, "transferValueDeactivation", multipliedDectivationTransferValue.stripTrailingZeros().toPlainString());
                        break;
                    case LOAD_ABOVE:
                    case LOAD_BELOW:
                        // A fraction becomes a percent: 0.85 × 100 = 85.00, written as "85".
                        BigDecimal activationLoadPercent = trigger.getSwitchPortTriggerActivationValue().multiply(BigDecimal.valueOf(100)).stripTrailingZeros();
                        NodeBuilder.put(objectNode, "loadPercentActivation", activationLoadPercent.toPlainString());
                        BigDecimal deactivationLoadPercent= trigger.getSwitchPortTriggerDeactivationValue().multiply(BigDecimal.valueOf(100)).stripTrailingZeros();
                        NodeBuilder.put(objectNode, "loadPercentDeactivation", deactivationLoadPercent.toPlainString());
                        break;
                    default:
                        break;
                }
                break;
        }
        return objectNode;
    }

    @Override
    public Trigger fromJson(Trigger trigger, JsonNode node) {
        ObjectNode objectNode = (ObjectNode)node;
        String name = NodeParser.getString(objectNode, "name");
        String description = NodeParser.getString(objectNode, "description");
        Boolean defaultState = NodeParser.getBooleanSafe(objectNode, "defaultstate");
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when "type" is absent.
        TriggerType type = TriggerType.valueOf(NodeParser.getString(objectNode, "type"));
        trigger.setName(name);
        trigger.setDescription(description);
        trigger.setType(type);
        trigger.setDefaultState(defaultState);
        switch (type) {
            case ROUTER:
                // Clearing the switch keeps only one target when an existing trigger is changed
                // from a switch port to a router.
                trigger.setSwitchEntity(null);
                trigger.setRouterEntity(databaseService.get(RouterEntity.class, NodeParser.getLong(objectNode, "routerID")));
                trigger.setRouterTriggerType(RouterTriggerType.valueOf(NodeParser.getString(objectNode, "eventType")));
                // No default branch, so for other router events the limits already on the entity
                // are left as they were.
                switch (trigger.getRouterTriggerType()){
                    case WAN_QUALITY_ABOVE:
                    case WAN_QUALITY_BELOW:
                        trigger.setActivationLimit(NodeParser.getInteger(objectNode, "wanQualityValueActivation"));
                        Integer wanQualityValueDeactivation = NodeParser.getInteger(objectNode, "wanQualityValueDeactivation");
                        if (wanQualityValueDeactivation!=null) {
                            trigger.setDeactivationLimit(wanQualityValueDeactivation);
                        }else{
                            // Without a deactivation limit both thresholds are the same number.
                            trigger.setDeactivationLimit(trigger.getActivationLimit());
                        }
                        break;
                }
                break;
            case SWITCH_PORT:
                trigger.setRouterEntity(null);
                trigger.setSwitchEntity(databaseService.get(SwitchEntity.class, NodeParser.getLong(objectNode, "switchID")));
                // Port number and event type must be present; a missing eventType makes valueOf
                // throw.
                trigger.setPortNumber(NodeParser.getLong(objectNode, "portNumber"));
                trigger.setSwitchPortTriggerType(SwitchPortTriggerType.valueOf(NodeParser.getString(objectNode, "eventType")));
                switch (trigger.getSwitchPortTriggerType()) {
                    case TRANSFER_ABOVE:
                    case TRANSFER_BELOW:
                    case DOWNLOAD_ABOVE:
                    case DOWNLOAD_BELOW:
                    case UPLOAD_ABOVE:
                    case UPLOAD_BELOW:
                        String transferUnit = NodeParser.getString(objectNode, "transferUnit");
                        // transferValueActivation is required: a missing value makes the
                        // BigDecimal constructor throw NullPointerException, while a missing
                        // deactivation value is copied from activation.
                        BigDecimal activationTransferValue = new BigDecimal(NodeParser.getString(objectNode, "transferValueActivation"));
                        BigDecimal deactivationTransferValue;
                        if (NodeParser.getString(objectNode, "transferValueDeactivation") == null) {
                            deactivationTransferValue = activationTransferValue;
                        } else {
                            deactivationTransferValue = new BigDecimal(NodeParser.getString(objectNode, "transferValueDeactivation"));
                        }
                        // Scales back to the GBPS level: "1500" with "KBPS" is 1500 / 10^6 =
                        // 0.0015. new BigDecimal(1000000.0) is exactly 1000000, and dividing by a
                        // power of ten always terminates, so divide without a MathContext doesn't
                        // throw. An unrecognised unit uses exponent 0 and a null unit throws from
                        // the string switch.
                        activationTransferValue = activationTransferValue.divide(new BigDecimal(Math.pow(10, getUnitExponent(transferUnit).intValue())));
                        deactivationTransferValue = deactivationTransferValue.divide(new BigDecimal(Math.pow(10, getUnitExponent(transferUnit).intValue())));
                        trigger.setSwitchPortTriggerActivationValue(activationTransferValue);
                        trigger.setSwitchPortTriggerDeactivationValue(deactivationTransferValue);
                        break;
                    case LOAD_ABOVE:
                    case LOAD_BELOW:
                        BigDecimal activationLoadPercent = new BigDecimal(NodeParser.getString(objectNode, "loadPercentActivation"));
                        BigDecimal deactivationLoadPercent;
                        if (NodeParser.getString(objectNode, "loadPercentDeactivation") == null) {
                            deactivationLoadPercent = activationLoadPercent;
                        } else {
                            deactivationLoadPercent = new BigDecimal(NodeParser.getString(objectNode, "loadPercentDeactivation"));
                        }
                        // Percent back to a fraction: 85 / 100 = 0.85; dividing by 100 always
                        // terminates.
                        activationLoadPercent = activationLoadPercent.divide(new BigDecimal(100));
                        deactivationLoadPercent = deactivationLoadPercent.divide(new BigDecimal(100));
                        trigger.setSwitchPortTriggerActivationValue(activationLoadPercent);
                        trigger.setSwitchPortTriggerDeactivationValue(deactivationLoadPercent);
                        break;
                }
                break;
        }
        return  trigger;
    }

    @Override
    public Trigger fromJson(JsonNode node) {
        // The one-argument form fills a new Trigger, so fields not set by the chosen branch keep
        // the Trigger defaults.
        return fromJson(new Trigger(), node);
    }



    /**
     * Power of ten that turns a GBPS-scale value into the given unit. Any unrecognised string maps
     * to 0, the same as GBPS.
     */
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

    /**
     * Tries units from coarsest to finest and returns the first where both scaled values have no
     * fractional part. Values with digits below 10^-9 fail every unit and get "BPS", whose written
     * value then still has a fraction.
     */
    private String getOptimalUnit(BigDecimal value1, BigDecimal value2) {
        String units[] = {"GBPS", "MBPS", "KBPS", "BPS"};
        for (String unit : units) {
            if (isZero(value1.multiply(BigDecimal.valueOf(Math.pow(10, getUnitExponent(unit))))
                    .remainder(BigDecimal.ONE))
                    && isZero(value2.multiply(BigDecimal.valueOf(Math.pow(10, getUnitExponent(unit))))
                    .remainder(BigDecimal.ONE))
                    ) {
                return unit;
            }
        }
        return "BPS";
    }

    /**
     * compareTo ignores scale, so 0.00 counts as zero; equals would also compare scale and report
     * 0.00 and 0 as different.
     */
    private Boolean isZero(BigDecimal dec) {
        return dec.compareTo(new BigDecimal(0))==0;
    }

}
