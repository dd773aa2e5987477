package com.beltalio.spear.model;

import com.beltalio.spear.model.enums.FlowActionType;
import com.beltalio.spear.model.enums.FlowEthernetType;
import com.beltalio.spear.model.enums.FlowIpProtocol;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link Flow}.
 */
@StaticMetamodel(Flow.class)
public abstract class Flow_ extends com.beltalio.spear.model.BaseEntity_ {

    /**
     * TP source.
     */
    public static volatile SingularAttribute<Flow, Long> tpSource;

    /**
     * Ethernet type.
     */
    public static volatile SingularAttribute<Flow, FlowEthernetType> ethernetType;

    /**
     * Action type.
     */
    public static volatile SingularAttribute<Flow, FlowActionType> actionType;

    /**
     * IP protocol.
     */
    public static volatile SingularAttribute<Flow, FlowIpProtocol> ipProtocol;

    /**
     * Hard timeout.
     */
    public static volatile SingularAttribute<Flow, Long> hardTimeout;

    /**
     * IP destination.
     */
    public static volatile SingularAttribute<Flow, String> ipDestination;

    /**
     * IP source.
     */
    public static volatile SingularAttribute<Flow, String> ipSource;

    /**
     * Output port.
     */
    public static volatile SingularAttribute<Flow, Long> outputPort;

    /**
     * Ethernet destination.
     */
    public static volatile SingularAttribute<Flow, String> ethernetDestination;

    /**
     * Table ID.
     */
    public static volatile SingularAttribute<Flow, Long> tableId;

    /**
     * Description.
     */
    public static volatile SingularAttribute<Flow, String> description;

    /**
     * Priority.
     */
    public static volatile SingularAttribute<Flow, Long> priority;

    /**
     * Name.
     */
    public static volatile SingularAttribute<Flow, String> name;

    /**
     * Idle timeout.
     */
    public static volatile SingularAttribute<Flow, Long> idleTimeout;

    /**
     * TP destination.
     */
    public static volatile SingularAttribute<Flow, Long> tpDestination;

    /**
     * Ingress port.
     */
    public static volatile SingularAttribute<Flow, Long> ingressPort;

    /**
     * Ethernet source.
     */
    public static volatile SingularAttribute<Flow, String> ethernetSource;

}
