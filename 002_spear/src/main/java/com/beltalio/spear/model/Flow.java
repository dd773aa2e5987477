/*
 * Plain JPA entity describing a flow by table id, priority, two timeouts, fields for ingress port,
 * Ethernet and IP source, destination and type, transport source and destination, and one action
 * type with an output port. It inherits its id from BaseEntity and declares its own name and
 * description. It has no behaviour beyond getters and setters, and no field carries a column
 * constraint.
 */
package com.beltalio.spear.model;

import com.beltalio.spear.model.enums.FlowActionType;
import com.beltalio.spear.model.enums.FlowEthernetType;
import com.beltalio.spear.model.enums.FlowIpProtocol;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Flow.
 */
@Entity
@Table(name = "flows")
public class Flow extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;

    /**
     * Numeric fields are boxed Long, so null can mean a value was never set, and the default
     * nullable columns accept it.
     */
    private Long priority;
    private Long tableId;
    private Long idleTimeout;
    /**
     * Timeouts are stored as given, with no unit conversion or range check here.
     */
    private Long hardTimeout;

    private Long ingressPort;

    /**
     * Addresses are kept as free text, and nothing here checks their format.
     */
    private String ethernetSource;
    private String ethernetDestination;
    private FlowEthernetType ethernetType;

    private FlowIpProtocol ipProtocol;
    private String ipSource;
    private String ipDestination;

    /**
     * Transport ports are Long like ingressPort, so no narrower port range is enforced.
     */
    private Long tpSource;
    private Long tpDestination;

    private FlowActionType actionType;
    private Long outputPort;

    /**
     * JPA Constructor.
     */
    public Flow() {
    }

    /**
     * Constructor.
     *
     * @param name        flow name
     * @param description flow description
     */
    public Flow(String name, String description) {
        // Every other field stays null until its setter is called.
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getPriority() {
        return priority;
    }

    public void setPriority(Long priority) {
        this.priority = priority;
    }

    public Long getTableId() {
        return tableId;
    }

    public void setTableId(Long tableId) {
        this.tableId = tableId;
    }

    public Long getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(Long idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public Long getHardTimeout() {
        return hardTimeout;
    }

    public void setHardTimeout(Long hardTimeout) {
        this.hardTimeout = hardTimeout;
    }

    public Long getIngressPort() {
        return ingressPort;
    }

    public void setIngressPort(Long ingressPort) {
        this.ingressPort = ingressPort;
    }

    public String getEthernetSource() {
        return ethernetSource;
    }

    public void setEthernetSource(String ethernetSource) {
        this.ethernetSource = ethernetSource;
    }

    public String getEthernetDestination() {
        return ethernetDestination;
    }

    public void setEthernetDestination(String ethernetDestination) {
        this.ethernetDestination = ethernetDestination;
    }

    public FlowEthernetType getEthernetType() {
        return ethernetType;
    }

    public void setEthernetType(FlowEthernetType ethernetType) {
        this.ethernetType = ethernetType;
    }

    public FlowIpProtocol getIpProtocol() {
        return ipProtocol;
    }

    public void setIpProtocol(FlowIpProtocol ipProtocol) {
        this.ipProtocol = ipProtocol;
    }

    public String getIpSource() {
        return ipSource;
    }

    public void setIpSource(String ipSource) {
        this.ipSource = ipSource;
    }

    public String getIpDestination() {
        return ipDestination;
    }

    public void setIpDestination(String ipDestination) {
        this.ipDestination = ipDestination;
    }

    public Long getTpSource() {
        return tpSource;
    }

    public void setTpSource(Long tpSource) {
        this.tpSource = tpSource;
    }

    public Long getTpDestination() {
        return tpDestination;
    }

    public void setTpDestination(Long tpDestination) {
        this.tpDestination = tpDestination;
    }

    public FlowActionType getActionType() {
        return actionType;
    }

    /**
     * Setters store values as given, with no consistency check between related fields such as
     * actionType and outputPort.
     */
    public void setActionType(FlowActionType actionType) {
        this.actionType = actionType;
    }

    public Long getOutputPort() {
        return outputPort;
    }

    public void setOutputPort(Long outputPort) {
        this.outputPort = outputPort;
    }

}
