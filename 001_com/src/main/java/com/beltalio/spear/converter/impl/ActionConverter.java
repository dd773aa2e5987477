/*
 * Maps Action entities to and from flat Jackson object nodes through NodeBuilder and NodeParser.
 * toJson writes the common fields and the three notification flags. It adds a flag's text fields
 * only when that flag is on, and adds switch, table, priority, match and flow-action fields only
 * for ADD_FLOW actions. fromJson mirrors that layout onto an entity it is given, reads each
 * optional group under the same condition, and resolves the switch reference by id through the
 * database service. The one-argument fromJson starts from a new Action, while the two-argument
 * form overwrites a given entity and never touches its id.
 */
package com.beltalio.spear.converter.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.converter.api.Converter;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.enums.ActionType;
import com.beltalio.spear.domain.entity.enums.TransportProtocol;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;

import java.text.SimpleDateFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The Action entity converter.
 */
@Service
public class ActionConverter implements Converter<Action> {

    /**
     * Used only while parsing ADD_FLOW actions, to turn the switchID value into a SwitchEntity.
     */
    private final DatabaseService databaseService;

    @Autowired
    public ActionConverter(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    @Override
    public JsonNode toJson(Action object) {
        // The mapper serves only as a factory for the empty object node; nothing else is
        // configured on it.
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode objectNode = mapper.createObjectNode();
        NodeBuilder.put(objectNode, "id", object.getId());
        NodeBuilder.put(objectNode, "name", object.getName());
        NodeBuilder.put(objectNode, "description", object.getDescription());
        // fromJson reads this back with ActionType.valueOf, which accepts only exact constant
        // names, so this text must stay equal to the constant's name.
        NodeBuilder.put(objectNode, "type", object.getType().toString());
        NodeBuilder.put(objectNode, "enabled", object.isEnabled());

        NodeBuilder.put(objectNode, "alwaysactive", object.isAlwaysActive());
        NodeBuilder.put(objectNode, "disableWhenTopoChange", object.isDisableWhenTopoChanged());

        // The topology-change date is written only when set. A new SimpleDateFormat per call keeps
        // its mutable state from being shared between threads, and it formats in the JVM default
        // time zone.
        if(object.getDisabledByTopoChangeDate() != null){
            SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            NodeBuilder.put(objectNode, "dateTopoChange", formater.format(object.getDisabledByTopoChangeDate()));
        }

        // Each notification flag is always written, but its text fields follow only when the flag
        // is on, so a disabled channel's stored message is not included.
        NodeBuilder.put(objectNode, "syslog_active", object.isSyslogActive());
        if (object.isSyslogActive()) {
            NodeBuilder.put(objectNode, "syslog_message", object.getSyslogMessage());
        }

        NodeBuilder.put(objectNode, "dblog_active", object.isDblogActive());
        if (object.isDblogActive()) {
            NodeBuilder.put(objectNode, "dblog_message", object.getDblogMessage());
        }

        NodeBuilder.put(objectNode, "email_active", object.isEmailActive());
        if (object.isEmailActive()) {
            NodeBuilder.put(objectNode, "email_recipient", object.getEmailRecipient());
            NodeBuilder.put(objectNode, "email_subject", object.getEmailSubject());
            NodeBuilder.put(objectNode, "email_content", object.getEmailContent());
        }

        // Only ADD_FLOW contributes extra fields; every other action type ends after the common
        // block.
        switch (object.getType()) {
            case ADD_FLOW:
                NodeBuilder.put(objectNode, "switchID", object.getSwitchEntity().getId());
                // The table id is written as text via String.valueOf rather than as a number.
                NodeBuilder.put(objectNode, "table", String.valueOf(object.getTableId()));
                NodeBuilder.put(objectNode, "priority", object.getPriority());

                NodeBuilder.put(objectNode, "matchSrcMAC", object.getSourceMacMatch());
                NodeBuilder.put(objectNode, "matchDstMAC", object.getDestinationMacMatch());
                NodeBuilder.put(objectNode, "matchSrcIP", object.getSourceIpMatch());
                NodeBuilder.put(objectNode, "matchDstIP", object.getDestinationIpMatch());
                NodeBuilder.put(objectNode, "matchSrcIPMask", object.getSourceIpMatchMask());
                NodeBuilder.put(objectNode, "matchDstIPMask", object.getDestinationIpMatchMask());
                // transportProtocol is left out when unset, and the port matches below are written
                // only for TCP and UDP; any other protocol, or none, yields no port fields.
                if (object.getTransportProtocol() != null) {
                    NodeBuilder.put(objectNode, "transportProtocol", object.getTransportProtocol().toString());
                }
                NodeBuilder.put(objectNode, "vlan", object.getVlan());
                if (object.getTransportProtocol() != null) {
                    switch (object.getTransportProtocol()) {
                        case TCP:
                        case UDP:
                            NodeBuilder.put(objectNode, "matchSrcPort", object.getSourcePortMatch());
                            NodeBuilder.put(objectNode, "matchDstPort", object.getDestinationPortMatch());
                            break;
                    }
                }

                // The flow action types are copied as a whole from getFlowActions under the key
                // flowActionTypes.
                NodeBuilder.put(objectNode, "flowActionTypes", object.getFlowActions());
                break;
        }

        return objectNode;
    }

    @Override
    public Action fromJson(Action object, JsonNode node) {
        // The cast requires the caller to pass a JSON object; any other node type fails here with
        // ClassCastException.
        ObjectNode objectNode = (ObjectNode) node;

        String name = NodeParser.getString(objectNode, "name");
        String description = NodeParser.getString(objectNode, "description");
        // ActionType.valueOf throws IllegalArgumentException on an unknown name, and it does so
        // before any setter runs, so a bad type leaves object unchanged.
        ActionType type = ActionType.valueOf(NodeParser.getString(objectNode, "type"));
        Integer enabledValue = NodeParser.getInteger(objectNode, "enabled");
        //The value 1 is interpreted as true
        Boolean enabled = enabledValue != null && enabledValue == 1;
        // A null result for either flag is stored as false below.
        Boolean alwaysActive = NodeParser.getBoolean(objectNode, "alwaysactive");
        Boolean disableWhenTopoChange = NodeParser.getBoolean(objectNode, "disableWhenTopoChange");

        //si action habilitada, le reseteamos la fecha del topo change a null
        if(enabled){
            // When enabled is false, the date already on object is kept unchanged.
            object.setDisabledByTopoChangeDate(null);
        }

        object.setName(name);
        object.setDescription(description);
        object.setType(type);
        object.setEnabled(enabled);
        object.setAlwaysActive(alwaysActive != null ? alwaysActive : false);
        object.setDisableWhenTopoChanged(disableWhenTopoChange != null ? disableWhenTopoChange : false);

        // Each message field is read only when its flag is on, so with the flag off, object keeps
        // whatever message it already held.
        object.setSyslogActive(NodeParser.getBooleanSafe(objectNode, "syslog_active"));
        if (object.isSyslogActive()) {
            object.setSyslogMessage(NodeParser.getString(objectNode, "syslog_message"));
        }

        object.setDblogActive(NodeParser.getBooleanSafe(objectNode, "dblog_active"));
        if (object.isDblogActive()) {
            object.setDblogMessage(NodeParser.getString(objectNode, "dblog_message"));
        }

        object.setEmailActive(NodeParser.getBooleanSafe(objectNode, "email_active"));
        if (object.isEmailActive()) {
            object.setEmailRecipient(NodeParser.getString(objectNode, "email_recipient"));
            object.setEmailSubject(NodeParser.getString(objectNode, "email_subject"));
            object.setEmailContent(NodeParser.getString(objectNode, "email_content"));
        }

        switch (type) {
            case ADD_FLOW:
                // The switch is looked up through the database service by the numeric switchID;
                // what comes back for an unknown id depends on DatabaseService.get.
                object.setSwitchEntity(databaseService.get(SwitchEntity.class, NodeParser.getLong(objectNode, "switchID")));
                object.setTableId(NodeParser.getInteger(objectNode, "table"));
                object.setPriority(NodeParser.getLong(objectNode, "priority"));

                String matchSrcMacAddressString = NodeParser.getString(objectNode, "matchSrcMAC");
                // Each address is parsed only when its string is non-null; a null string sets that
                // match on object to null.
                MacAddress matchSrcMacAddress = matchSrcMacAddressString == null ? null : MacAddress.valueOf(matchSrcMacAddressString);
                object.setSourceMacMatch(matchSrcMacAddress);

                String matchDstMacAddressString = NodeParser.getString(objectNode, "matchDstMAC");
                MacAddress matchDstMacAddress = matchDstMacAddressString == null ? null : MacAddress.valueOf(matchDstMacAddressString);
                object.setDestinationMacMatch(matchDstMacAddress);

                String matchSrcIpAddressString = NodeParser.getString(objectNode, "matchSrcIP");
                IpAddress matchSrcIpAddress = matchSrcIpAddressString == null ? null : IpAddress.valueOf(matchSrcIpAddressString);
                object.setSourceIpMatch(matchSrcIpAddress);

                String matchDstIpAddressString = NodeParser.getString(objectNode, "matchDstIP");
                IpAddress matchDstIpAddress = matchDstIpAddressString == null ? null : IpAddress.valueOf(matchDstIpAddressString);
                object.setDestinationIpMatch(matchDstIpAddress);

                // Each mask follows a three-way rule: an IP without a mask gets BROADCAST_IPv4, no
                // IP gets a null mask even if a mask was sent, and an IP with a mask gets the
                // parsed mask. For example, a body with matchSrcIP and matchSrcIPMask but no
                // matchDstIP gets the parsed source mask and a null destination mask.
                if(NodeParser.hasValue(objectNode, "matchSrcIP") && !NodeParser.hasValue(objectNode, "matchSrcIPMask")) {
                    object.setSourceIpMatchMask(IpAddress.BROADCAST_IPv4);
                }
                else if(!NodeParser.hasValue(objectNode, "matchSrcIP")){
                    object.setSourceIpMatchMask(null);
                }
                else{
                    String matchSrcIpMaskString = NodeParser.getString(objectNode, "matchSrcIPMask");
                    IpAddress matchSrcIpMask = matchSrcIpMaskString == null ? null : IpAddress.valueOf(matchSrcIpMaskString);
                    object.setSourceIpMatchMask(matchSrcIpMask);
                }

                // The destination mask follows the same three-way rule as the source mask.
                if(NodeParser.hasValue(objectNode, "matchDstIP") && !NodeParser.hasValue(objectNode, "matchDstIPMask")){
                    object.setDestinationIpMatchMask(IpAddress.BROADCAST_IPv4);
                }
                else if(!NodeParser.hasValue(objectNode, "matchDstIP")){
                    object.setDestinationIpMatchMask(null);
                }
                else{
                    String matchDstIPMaskString = NodeParser.getString(objectNode, "matchDstIPMask");
                    IpAddress matchDstIPMask = matchDstIPMaskString == null ? null : IpAddress.valueOf(matchDstIPMaskString);
                    object.setDestinationIpMatchMask(matchDstIPMask);
                }

                // The transportProtocol text goes straight to TransportProtocol.valueOf, so
                // ADD_FLOW parsing needs that field to hold a constant name. Ports are then read
                // only for TCP and UDP; for any other protocol the port matches on object stay as
                // they were.
                TransportProtocol transportProtocol = TransportProtocol.valueOf(NodeParser.getString(objectNode, "transportProtocol"));
                object.setTransportProtocol(transportProtocol);
                object.setVlan(NodeParser.getInteger(objectNode, "vlan"));
                switch (transportProtocol) {
                    case TCP:
                    case UDP:
                        object.setSourcePortMatch(NodeParser.getInteger(objectNode, "matchSrcPort"));
                        object.setDestinationPortMatch(NodeParser.getInteger(objectNode, "matchDstPort"));
                        break;
                }

                // The flow action list is replaced by the flowActionTypes array from the node.
                object.setFlowActions(NodeParser.getArray(objectNode, "flowActionTypes"));
                break;
        }
        return object;
    }

    @Override
    public Action fromJson(JsonNode node) {
        // Starts from a new Action, so the id and every field not read above keep the defaults of
        // a new Action.
        return fromJson(new Action(), node);
    }

}
