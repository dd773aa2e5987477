package com.beltalio.spear.domain.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * This database entity contains data for the various settings that the system
 * uses.
 */
@Entity
@Table(name = "settings")
public class Settings extends BaseEntity {

    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Name of the SMTP server for notifications.
     */
    private String smtpServerName;

    /**
     * Port number for the SMTP server for notifications.
     */
    private Integer smtpServerPort;

    /**
     * Username for logging in to the SMTP server for notifications.
     */
    private String smtpUserName;

    /**
     * Password for logging in to the SMTP server for notifications.
     */
    private String smtpPassword;

    /**
     * Email address that email notifications will be sent to.
     */
    private String emailAddress;

    /**
     * Set if ClearPass service is active.
     */
    private boolean clearPassActive;

    /**
     * ClearPass server URL.
     */
    private String clearPassServer;

    /**
     * ClearPass Grant Client ID.
     */
    private String clearPassClientId;

    /**
     * ClearPass Grant Client Secret.
     */
    private String clearPassClientSecret;

    /**
     * Set if DHCP Snooping service is active.
     */
    private boolean dhcpSnoopingActive;

    /**
     * Set if Deny Static IP service is active.
     */
    private boolean denyStaticIpActive;

    /**
     * Set if DNS Security service is active.
     */
    private boolean dnsSecurityActive;

    /**
     * Set if Host Whitelisting service is active.
     */
    private boolean hostWhitelistingActive;

    /**
     * Set if DNS Shadowing service is active.
     */
    private boolean dnsShadowingActive;

    /**
     * The IP that should answer the shadow DNS requests.
     */
    private String dnsShadowingIp;

    /**
     * The MAC that should answer the shadow DNS requests.
     */
    private String dnsShadowingMac;

    /**
     * Global active flag for secure SSH Tunneling and port forwarding.
     */
    private boolean sshTunActive;

    /**
     * Server to connect to for SSH Tunneling.
     */
    private String sshTunServer;

    /**
     * Port of the server to connect to for SSH Tunneling.
     */
    private Integer sshTunServerPort;

    /**
     * Remote Port for SSH tunneling.
     */
    private Integer sshTunSSHPortR;

    /**
     * Local Port for SSH tunneling.
     */
    private Integer sshTunSSHPortL;

    /**
     * Remote Port for HTTP tunneling.
     */
    private Integer sshTunWWWPortR;

    /**
     * Local Port for HTTP tunneling.
     */
    private Integer sshTunWWWPortL;

    /**
     * Username for SSH tunneled connection.
     */
    private String sshTunUser;

    /**
     * Password for SSH tunneled connection.
     */
    private String sshTunPass;

    /**
     * Private RSA Private KEY.
     */
    private String sshTunRSAPriv;

    /**
     * Set if Storm Arp Blocker is active.
     */
    private boolean stormArpBlockerActive;

    /**
     * Packets/sec that when exceeded will lead to port disable.
     */
    @Column(nullable = false, columnDefinition = "int default 500")
    private int stormArpBlockerMaxPerSec = 500;

    /**
     * Timeout for re-enabling the port after it has been disabled.
     */
    @Column(nullable = false, columnDefinition = "int default 10")
    private int stormArpBlockerTimeout = 10;

    /**
     * Set if Storm DNS Blocker is active.
     */
    private boolean stormDnsBlockerActive;

    /**
     * Packets/sec that when exceeded will lead to port disable.
     */
    @Column(nullable = false, columnDefinition = "int default 500")
    private int stormDnsBlockerMaxPerSec = 500;

    /**
     * Timeout for re-enabling the port after it has been disabled.
     */
    @Column(nullable = false, columnDefinition = "int default 10")
    private int stormDnsBlockerTimeout = 10;

    /**
     * Set if Storm DHCP Client Blocker is active.
     */
    private boolean stormDhcpBlockerActive;

    /**
     * Packets/sec that when exceeded will lead to port disable.
     */
    @Column(nullable = false, columnDefinition = "int default 500")
    private int stormDhcpBlockerMaxPerSec = 500;

    /**
     * Timeout for re-enabling the port after it has been disabled.
     */
    @Column(nullable = false, columnDefinition = "int default 10")
    private int stormDhcpBlockerTimeout = 10;

    /**
     * Set if looping lock is active.
     */
    private boolean loopingLock;

    /**
     * Date after which installation trial will end.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date installationTrialEnd;

    public String getSmtpServerName() {
        return smtpServerName;
    }

    public void setSmtpServerName(String smtpServerName) {
        this.smtpServerName = smtpServerName;
    }

    public Integer getSmtpServerPort() {
        // Boxed Integer, so this is null until a port is set. Unboxing it into an int throws a
        // NullPointerException.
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

    public boolean isClearPassActive() {
        // Primitive boolean, so every service flag defaults to false on a new instance.
        return clearPassActive;
    }

    public void setClearPassActive(boolean clearPassActive) {
        this.clearPassActive = clearPassActive;
    }

    public String getClearPassServer() {
        return clearPassServer;
    }

    public void setClearPassServer(String clearPassServer) {
        this.clearPassServer = clearPassServer;
    }

    public String getClearPassClientId() {
        return clearPassClientId;
    }

    public void setClearPassClientId(String clearPassClientId) {
        this.clearPassClientId = clearPassClientId;
    }

    public String getClearPassClientSecret() {
        return clearPassClientSecret;
    }

    public void setClearPassClientSecret(String clearPassClientSecret) {
        this.clearPassClientSecret = clearPassClientSecret;
    }

    public boolean isDhcpSnoopingActive() {
        return dhcpSnoopingActive;
    }

    public void setDhcpSnoopingActive(boolean dhcpSnoopingActive) {
        this.dhcpSnoopingActive = dhcpSnoopingActive;
    }

    public boolean isDenyStaticIpActive() {
        return denyStaticIpActive;
    }

    public void setDenyStaticIpActive(boolean denyStaticIpActive) {
        this.denyStaticIpActive = denyStaticIpActive;
    }

    public boolean isDnsSecurityActive() {
        return dnsSecurityActive;
    }

    public void setDnsSecurityActive(boolean dnsSecurityActive) {
        this.dnsSecurityActive = dnsSecurityActive;
    }

    public boolean isHostWhitelistingActive() {
        return hostWhitelistingActive;
    }

    public void setHostWhitelistingActive(boolean hostWhitelistingActive) {
        this.hostWhitelistingActive = hostWhitelistingActive;
    }

    public Date getInstallationTrialEnd() {
        // Returns the stored Date object itself, so mutating the result changes this entity's
        // value.
        return installationTrialEnd;
    }

    public void setInstallationTrialEnd(Date installationTrialEnd) {
        this.installationTrialEnd = installationTrialEnd;
    }

    public boolean isDnsShadowingActive() {
        return this.dnsShadowingActive;
    }

    public void setDnsShadowingActive(boolean dnsShadowingActive) {
        this.dnsShadowingActive = dnsShadowingActive;
    }

    public String getDnsShadowingIp() {
        // Never returns null. An unset IP comes back as an empty string, so callers can use the
        // result directly without a null check.
        return this.dnsShadowingIp != null ? this.dnsShadowingIp : "";
    }

    public void setDnsShadowingMac(String dnsShadowingMac) {
        this.dnsShadowingMac = dnsShadowingMac;
    }

    public String getDnsShadowingMac() {
        // Same rule as the IP getter: a null MAC is returned as an empty string.
        return this.dnsShadowingMac != null ? this.dnsShadowingMac : "";
    }

    public void setDnsShadowingIp(String dnsShadowingIp) {
        this.dnsShadowingIp = dnsShadowingIp;
    }

    public boolean isSSHTunActive() {
        // Accessors spell the prefix as "SSHTun", but the field and metamodel attribute are
        // sshTunActive. Criteria queries must use the field name.
        return this.sshTunActive;
    }

    public void setSSHTunActive(boolean sshTunActive) {
        this.sshTunActive = sshTunActive;
    }

    public String getSSHTunServer() {
        return sshTunServer;
    }

    public void setSSHTunServer(String sshTunServer) {
        this.sshTunServer = sshTunServer;
    }

    public Integer getSSHTunServerPort() {
        // Null until set. The same applies to every SSH tunnel port getter below.
        return sshTunServerPort;
    }

    public void setSSHTunServerPort(Integer sshTunServerPort) {
        this.sshTunServerPort = sshTunServerPort;
    }

    public Integer getSSHTunSSHPortR() {
        return sshTunSSHPortR;
    }

    public void setSSHTunSSHPortR(Integer sshTunSSHPortR) {
        this.sshTunSSHPortR = sshTunSSHPortR;
    }

    public Integer getSSHTunSSHPortL() {
        return sshTunSSHPortL;
    }

    public void setSSHTunSSHPortL(Integer sshTunSSHPortL) {
        this.sshTunSSHPortL = sshTunSSHPortL;
    }

    public Integer getSSHTunWWWPortR() {
        return sshTunWWWPortR;
    }

    public void setSSHTunWWWPortR(Integer sshTunWWWPortR) {
        this.sshTunWWWPortR = sshTunWWWPortR;
    }

    public Integer getSSHTunWWWPortL() {
        return sshTunWWWPortL;
    }

    public void setSSHTunWWWPortL(Integer sshTunWWWPortL) {
        this.sshTunWWWPortL = sshTunWWWPortL;
    }

    public String getSSHTunUser() {
        return sshTunUser;
    }

    public void setSSHTunUser(String sshTunUser) {
        this.sshTunUser = sshTunUser;
    }

    public String getSSHTunPass() {
        return sshTunPass;
    }

    public void setSSHTunPass(String sshTunPass) {
        this.sshTunPass = sshTunPass;
    }

    public String getSSHTunRSAPriv() {
        return sshTunRSAPriv;
    }

    public void setSSHTunRSAPriv(String sshTunRSAPriv) {
        this.sshTunRSAPriv = sshTunRSAPriv;
    }

    public boolean isDnsToControllerActive() {
        // Derived value with no field of its own. True when either DNS shadowing or DNS security
        // is on, so it changes whenever either of those two flags is set.
        return dnsShadowingActive || dnsSecurityActive;
    }

    public boolean isStormArpBlockerActive() {
        return stormArpBlockerActive;
    }

    public void setStormArpBlockerActive(boolean stormArpBlockerActive) {
        this.stormArpBlockerActive = stormArpBlockerActive;
    }

    /**
     * Writes stormArpBlockerMaxPerSec, the field read by getStormArpBlockerMaxPerSec.
     */
    public void setStormArpBlockerPerSec(int stormArpBlockerPerSec) {
        // Floor of 100 packets/sec with no upper bound. For example, 50 or -5 is stored as 100,
        // and 250 is stored as 250. The field's starting value of 500 is above this floor.
        if (stormArpBlockerPerSec < 100) {
            stormArpBlockerPerSec = 100;
        }
        this.stormArpBlockerMaxPerSec = stormArpBlockerPerSec;
    }

    public int getStormArpBlockerMaxPerSec() {
        return stormArpBlockerMaxPerSec;
    }

    public void setStormArpBlockerTimeout(int stormArpBlockerTimeout) {
        // Timeout is kept at 1 or more. For example, 0 or -3 is stored as 1, and 10 is kept as 10.
        if (stormArpBlockerTimeout < 1) {
            stormArpBlockerTimeout = 1;
        }
        this.stormArpBlockerTimeout = stormArpBlockerTimeout;
    }

    public int getStormArpBlockerTimeout() {
        return stormArpBlockerTimeout;
    }

    public boolean isStormDnsBlockerActive() {
        return stormDnsBlockerActive;
    }

    public void setStormDnsBlockerActive(boolean stormDnsBlockerActive) {
        this.stormDnsBlockerActive = stormDnsBlockerActive;
    }

    public void setStormDnsBlockerMaxPerSec(int stormDnsBlockerPerSec) {
        // Same floor of 100 as the ARP blocker. For example, 20 is stored as 100.
        if (stormDnsBlockerPerSec < 100) {
            stormDnsBlockerPerSec = 100;
        }
        this.stormDnsBlockerMaxPerSec = stormDnsBlockerPerSec;
    }

    /**
     * Returns stormDnsBlockerMaxPerSec, the value written by setStormDnsBlockerMaxPerSec.
     */
    public int getStormDnsBlockerPerSec() {
        return stormDnsBlockerMaxPerSec;
    }

    public void setStormDnsBlockerTimeout(int stormDnsBlockerTimeout) {
        // Timeout floor of 1, the same as the other storm blockers.
        if (stormDnsBlockerTimeout < 1) {
            stormDnsBlockerTimeout = 1;
        }
        this.stormDnsBlockerTimeout = stormDnsBlockerTimeout;
    }

    public int getStormDnsBlockerTimeout() {
        return stormDnsBlockerTimeout;
    }

    public boolean isStormDhcpBlockerActive() {
        return stormDhcpBlockerActive;
    }

    public void setStormDhcpBlockerActive(boolean stormDhcpBlockerActive) {
        this.stormDhcpBlockerActive = stormDhcpBlockerActive;
    }

    /**
     * Writes stormDhcpBlockerMaxPerSec, the field read by getStormDhcpBlockerMaxPerSec.
     */
    public void setStormDhcpBlockerPerSec(int stormDhcpBlockerPerSec) {
        // Floor of 100 packets/sec. For example, 99 is stored as 100 and 500 is kept.
        if (stormDhcpBlockerPerSec < 100) {
            stormDhcpBlockerPerSec = 100;
        }
        this.stormDhcpBlockerMaxPerSec = stormDhcpBlockerPerSec;
    }

    public int getStormDhcpBlockerMaxPerSec() {
        return stormDhcpBlockerMaxPerSec;
    }

    public void setStormDhcpBlockerTimeout(int stormDhcpBlockerTimeout) {
        // Timeout floor of 1. For example, 0 is stored as 1.
        if (stormDhcpBlockerTimeout < 1) {
            stormDhcpBlockerTimeout = 1;
        }
        this.stormDhcpBlockerTimeout = stormDhcpBlockerTimeout;
    }

    public int getStormDhcpBlockerTimeout() {
        return stormDhcpBlockerTimeout;
    }

    public boolean isLoopingLockActive() {
        // Backed by the field loopingLock, which is the attribute name used in queries, not
        // loopingLockActive.
        return loopingLock;
    }

    public void setLoopingLockActive(boolean loopingLock) {
        this.loopingLock = loopingLock;
    }

}
