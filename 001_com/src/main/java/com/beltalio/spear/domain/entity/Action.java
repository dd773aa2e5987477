/*
 * JPA entity, stored in the actions table, holding match fields for a switch and port (MAC and IP
 * addresses with masks, transport ports, VLAN, table, priority, cookie), a JSON array of flow
 * actions kept as text, its linked conditions, and per-channel settings for syslog, database log
 * and email messages. Accessors expose each field, and the flow actions are converted between
 * Jackson's ArrayNode and their stored string on every get and set.
 */
package com.beltalio.spear.domain.entity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.domain.entity.enums.ActionType;
import com.beltalio.spear.domain.entity.enums.TransportProtocol;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "actions")
public class Action extends Element
{
    private static final long serialVersionUID = 1L;

    /**
     * Stored as the enum constant's name, so renaming an ActionType constant breaks rows already
     * saved.
     */
    @Enumerated(EnumType.STRING)
    private ActionType type;
    /**
     * Boxed and initialised to true, so new actions start enabled; it can still become null
     * through setEnabled(null).
     */
    private Boolean enabled = true;
    private boolean alwaysActive;
    private boolean disableWhenTopoChanged;

    /**
     * Persisted with both its date and time parts.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date disabledByTopoChangeDate;

    /**
     * JPA fetches a many-to-one eagerly by default, so loading an action also loads its switch.
     */
    @ManyToOne
    private SwitchEntity switchEntity;

    /**
     * portNumber and priority are boxed Long and may be null, while tableId is a primitive int
     * that defaults to 0.
     */
    private Long portNumber;
    private int tableId;
    private Long priority;
    private MacAddress sourceMacMatch;
    private MacAddress destinationMacMatch;
    private IpAddress sourceIpMatch;
    private IpAddress sourceIpMatchMask;
    private IpAddress destinationIpMatch;
    private IpAddress destinationIpMatchMask;

    private TransportProtocol transportProtocol;
    private Integer sourcePortMatch;
    private Integer destinationPortMatch;
    private Integer vlan;
    private Long cookie;

    /**
     * JSON array serialised to a string column; reach it through getFlowActions and
     * setFlowActions, which convert to and from ArrayNode.
     */
    private String flowActions;

    /**
     * Join-table link to conditions; null on a new instance until setConditions is called, and
     * filled by JPA on entities it loads.
     */
    @ManyToMany
    private Collection<Condition> conditions;

    /**
     * Each notification channel pairs an on/off flag with its message fields; the flags are
     * primitives and default to false.
     */
    private boolean syslogActive;
    private String syslogMessage;

    private boolean dblogActive;
    private String dblogMessage;

    private boolean emailActive;
    private String emailRecipient;
    private String emailSubject;
    private String emailContent;

    /**
     * No-argument constructor that JPA requires to instantiate entities read from the database.
     */
    public Action()
    {}

    /**
     * Also assigns id, unlike the three-argument form; conditions stays null and enabled stays
     * true.
     */
    public Action(Long id, String name, String description, ActionType type)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public Action(String name, String description, ActionType type)
    {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public ActionType getType()
    {
        return type;
    }

    public void setType(ActionType type)
    {
        this.type = type;
    }

    public SwitchEntity getSwitchEntity()
    {
        return switchEntity;
    }

    public void setSwitchEntity(SwitchEntity switchEntity)
    {
        this.switchEntity = switchEntity;
    }

    public int getTableId()
    {
        return tableId;
    }

    public void setTableId(int tableId)
    {
        this.tableId = tableId;
    }

    public Long getPriority()
    {
        return priority;
    }

    public void setPriority(Long priority)
    {
        this.priority = priority;
    }

    public Integer getVlan()
    {
        return vlan;
    }

    public void setVlan(Integer vlan)
    {
        this.vlan = vlan;
    }

    public TransportProtocol getTransportProtocol()
    {
        return transportProtocol;
    }

    public void setTransportProtocol(TransportProtocol transportProtocol)
    {
        this.transportProtocol = transportProtocol;
    }

    public Integer getSourcePortMatch()
    {
        return sourcePortMatch;
    }

    public void setSourcePortMatch(Integer sourcePortMatch)
    {
        this.sourcePortMatch = sourcePortMatch;
    }

    public Integer getDestinationPortMatch()
    {
        return destinationPortMatch;
    }

    public void setDestinationPortMatch(Integer destinationPortMatch)
    {
        this.destinationPortMatch = destinationPortMatch;
    }

    public Collection<Condition> getConditions()
    {
        return conditions;
    }

    public void setConditions(Collection<Condition> conditions)
    {
        this.conditions = conditions;
    }

    /**
     * Mutates the current collection in place, so conditions must be non-null first; on a managed
     * entity the change reaches the join table at flush.
     */
    public void addCondition(Condition condition)
    {
        this.conditions.add(condition);
    }

    public void removeCondition(Condition condition)
    {
        this.conditions.remove(condition);
    }

    public Long getCookie()
    {
        return cookie;
    }

    public void setCookie(Long cookie)
    {
        this.cookie = cookie;
    }

    /**
     * Returns the boxed flag, which is null after setEnabled(null); unboxing it in a condition
     * would then throw.
     */
    public Boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(Boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean isAlwaysActive()
    {
        return alwaysActive;
    }

    /**
     * Unboxes into the primitive field, so passing null throws NullPointerException.
     */
    public void setAlwaysActive(Boolean alwaysActive)
    {
        this.alwaysActive = alwaysActive;
    }

    public boolean isDisableWhenTopoChanged()
    {
        return disableWhenTopoChanged;
    }

    public void setDisableWhenTopoChanged(boolean disableWhenTopoChanged)
    {
        this.disableWhenTopoChanged = disableWhenTopoChanged;
    }

    /**
     * Returns the stored Date object itself, so changing it changes the entity's field.
     */
    public Date getDisabledByTopoChangeDate()
    {
        return disabledByTopoChangeDate;
    }

    public void setDisabledByTopoChangeDate(Date dateDisabledByTopoChange)
    {
        this.disabledByTopoChangeDate = dateDisabledByTopoChange;
    }

    public MacAddress getSourceMacMatch()
    {
        return sourceMacMatch;
    }

    public void setSourceMacMatch(MacAddress sourceMacMatch)
    {
        this.sourceMacMatch = sourceMacMatch;
    }

    public MacAddress getDestinationMacMatch()
    {
        return destinationMacMatch;
    }

    public void setDestinationMacMatch(MacAddress destinationMacMatch)
    {
        this.destinationMacMatch = destinationMacMatch;
    }

    public IpAddress getSourceIpMatch()
    {
        return sourceIpMatch;
    }

    public void setSourceIpMatch(IpAddress sourceIpMatch)
    {
        this.sourceIpMatch = sourceIpMatch;
    }

    public IpAddress getSourceIpMatchMask()
    {
        return sourceIpMatchMask;
    }

    public void setSourceIpMatchMask(IpAddress sourceIpMatchMask)
    {
        this.sourceIpMatchMask = sourceIpMatchMask;
    }

    public IpAddress getDestinationIpMatch()
    {
        return destinationIpMatch;
    }

    public void setDestinationIpMatch(IpAddress destinationIpMatch)
    {
        this.destinationIpMatch = destinationIpMatch;
    }

    public IpAddress getDestinationIpMatchMask()
    {
        return destinationIpMatchMask;
    }

    public void setDestinationIpMatchMask(IpAddress destinationIpMatchMask)
    {
        this.destinationIpMatchMask = destinationIpMatchMask;
    }

    public Long getPortNumber()
    {
        return portNumber;
    }

    public void setPortNumber(Long portNumber)
    {
        this.portNumber = portNumber;
    }

    /**
     * Parses the stored text with a new ObjectMapper on each call, so the returned ArrayNode is a
     * fresh tree and edits to it persist only when passed back to setFlowActions. The text must
     * hold a JSON array, since the result is cast to ArrayNode; a parse IOException is printed and
     * yields null.
     */
    public ArrayNode getFlowActions()
    {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return (ArrayNode) mapper.readTree(this.flowActions);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getEmailContent()
    {
        return emailContent;
    }

    public void setEmailContent(String emailContent)
    {
        this.emailContent = emailContent;
    }

    public String getEmailSubject()
    {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject)
    {
        this.emailSubject = emailSubject;
    }

    public String getEmailRecipient()
    {
        return emailRecipient;
    }

    public void setEmailRecipient(String emailRecipient)
    {
        this.emailRecipient = emailRecipient;
    }

    public boolean isEmailActive()
    {
        return emailActive;
    }

    public void setEmailActive(boolean emailActive)
    {
        this.emailActive = emailActive;
    }

    public String getDblogMessage()
    {
        return dblogMessage;
    }

    public void setDblogMessage(String dblogMessage)
    {
        this.dblogMessage = dblogMessage;
    }

    public boolean isDblogActive()
    {
        return dblogActive;
    }

    public void setDblogActive(boolean dblogActive)
    {
        this.dblogActive = dblogActive;
    }

    public String getSyslogMessage()
    {
        return syslogMessage;
    }

    public void setSyslogMessage(String syslogMessage)
    {
        this.syslogMessage = syslogMessage;
    }

    public boolean isSyslogActive()
    {
        return syslogActive;
    }

    public void setSyslogActive(boolean syslogActive)
    {
        this.syslogActive = syslogActive;
    }

    /**
     * Stores the array's compact JSON text, so an array holding one object with key a and value 1
     * becomes the string [{"a":1}]; the node itself is not kept.
     */
    public void setFlowActions(ArrayNode flowActions)
    {
        this.flowActions = flowActions.toString();
    }
}
