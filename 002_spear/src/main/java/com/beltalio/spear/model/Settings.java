/*
 * Persists a settings row holding the SMTP server name, port, user name and password, an e-mail
 * address and a trial end timestamp. fromJson sets the five SMTP and e-mail fields from camelCase
 * keys of the same names. toJson writes them back except the password. Neither method touches
 * installationTrialEnd, which only its setter changes.
 */
package com.beltalio.spear.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "settings")
public class Settings extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String smtpServerName;
    /**
     * A boxed Integer, so an absent port can stay null instead of 0.
     */
    private Integer smtpServerPort;
    private String smtpUserName;
    private String smtpPassword;
    private String emailAddress;
    /**
     * TIMESTAMP keeps both the date and the time of day.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date installationTrialEnd;

    /**
     * Nothing is merged with the stored values. Each of the five fields is replaced by what
     * NodeParser returns for its key, including smtpPassword, which toJson does not send.
     */
    public void fromJson(JsonNode json) {
        ObjectNode modified = (ObjectNode) json;
        String smtpServerName = NodeParser.getString(modified, "smtpServerName");
        Integer smtpServerPort = NodeParser.getInteger(modified, "smtpServerPort");
        String smtpUserName = NodeParser.getString(modified, "smtpUserName");
        String smtpPassword = NodeParser.getString(modified, "smtpPassword");
        String emailAddress = NodeParser.getString(modified, "emailAddress");
        setSmtpServerName(smtpServerName);
        setSmtpServerPort(smtpServerPort);
        setSmtpUserName(smtpUserName);
        setSmtpPassword(smtpPassword);
        setEmailAddress(emailAddress);
    }

    /**
     * Leaves out smtpPassword and installationTrialEnd, so this method never sends the password to
     * a client.
     */
    public ObjectNode toJson() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode json = mapper.createObjectNode();
        NodeBuilder.put(json, "smtpServerName", getSmtpServerName());
        NodeBuilder.put(json, "smtpServerPort", getSmtpServerPort());
        NodeBuilder.put(json, "smtpUserName", getSmtpUserName());
        NodeBuilder.put(json, "emailAddress", getEmailAddress());
        return json;
    }

    public String getSmtpServerName() {
        return smtpServerName;
    }

    public void setSmtpServerName(String smtpServerName) {
        this.smtpServerName = smtpServerName;
    }

    public Integer getSmtpServerPort() {
        return smtpServerPort;
    }

    public void setSmtpServerPort(Integer smtpServerPort) {
        this.smtpServerPort = smtpServerPort;
    }

    public String getSmtpUserName() {
        return smtpUserName;
    }

    public void setSmtpUserName(String smtpUserName) {
        this.smtpUserName = smtpUserName;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = smtpPassword;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public Date getInstallationTrialEnd() {
        return installationTrialEnd;
    }

    public void setInstallationTrialEnd(Date installationTrialEnd) {
        this.installationTrialEnd = installationTrialEnd;
    }
}
