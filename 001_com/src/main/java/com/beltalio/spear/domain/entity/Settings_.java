/*
 * JPA static metamodel for the Settings entity. The persistence provider fills each static
 * attribute when the persistence unit starts, and Criteria queries use these attributes to name
 * Settings columns with checked types instead of strings. Each attribute matches an entity field
 * by field name, not by accessor name, and primitive int and boolean fields appear here as Integer
 * and Boolean.
 */
package com.beltalio.spear.domain.entity;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Extends BaseEntity_ just as Settings extends BaseEntity, so attributes declared on the base
 * entity are reached through that class.
 */
@StaticMetamodel(Settings.class)
public abstract class Settings_ extends BaseEntity_ {

    public static volatile SingularAttribute<Settings, String> clearPassServer;
    public static volatile SingularAttribute<Settings, Integer> sshTunSSHPortL;
    public static volatile SingularAttribute<Settings, Integer> sshTunSSHPortR;
    /**
     * Named after the field, so it is stormDnsBlockerMaxPerSec even though the getter is
     * getStormDnsBlockerPerSec. A criteria update through it writes the column directly and skips
     * the setter's floor of 100.
     */
    public static volatile SingularAttribute<Settings, Integer> stormDnsBlockerMaxPerSec;
    public static volatile SingularAttribute<Settings, String> sshTunPass;
    public static volatile SingularAttribute<Settings, String> sshTunUser;
    public static volatile SingularAttribute<Settings, Boolean> dnsSecurityActive;
    public static volatile SingularAttribute<Settings, Boolean> dhcpSnoopingActive;
    public static volatile SingularAttribute<Settings, String> emailAddress;
    /**
     * A criteria update through this attribute also bypasses the setter, which raises any timeout
     * below 1 to 1.
     */
    public static volatile SingularAttribute<Settings, Integer> stormDnsBlockerTimeout;
    public static volatile SingularAttribute<Settings, String> smtpServerName;
    public static volatile SingularAttribute<Settings, String> smtpPassword;
    public static volatile SingularAttribute<Settings, Integer> sshTunWWWPortL;
    public static volatile SingularAttribute<Settings, Boolean> stormArpBlockerActive;
    public static volatile SingularAttribute<Settings, String> sshTunServer;
    /**
     * Refers to the stored value, so a query can see null here where getDnsShadowingIp returns an
     * empty string.
     */
    public static volatile SingularAttribute<Settings, String> dnsShadowingIp;
    public static volatile SingularAttribute<Settings, Integer> sshTunWWWPortR;
    public static volatile SingularAttribute<Settings, Boolean> dnsShadowingActive;
    public static volatile SingularAttribute<Settings, String> sshTunRSAPriv;
    public static volatile SingularAttribute<Settings, Integer> stormDhcpBlockerTimeout;
    public static volatile SingularAttribute<Settings, Boolean> stormDhcpBlockerActive;
    public static volatile SingularAttribute<Settings, Integer> smtpServerPort;
    public static volatile SingularAttribute<Settings, Boolean> clearPassActive;
    public static volatile SingularAttribute<Settings, Integer> stormDhcpBlockerMaxPerSec;
    public static volatile SingularAttribute<Settings, String> clearPassClientSecret;
    public static volatile SingularAttribute<Settings, String> clearPassClientId;
    public static volatile SingularAttribute<Settings, Integer> stormArpBlockerMaxPerSec;
    /**
     * Typed as Date; the entity maps this field as a TIMESTAMP, so comparisons include the time of
     * day.
     */
    public static volatile SingularAttribute<Settings, Date> installationTrialEnd;
    public static volatile SingularAttribute<Settings, Integer> stormArpBlockerTimeout;
    public static volatile SingularAttribute<Settings, Boolean> denyStaticIpActive;
    public static volatile SingularAttribute<Settings, Boolean> stormDnsBlockerActive;
    public static volatile SingularAttribute<Settings, Boolean> sshTunActive;
    public static volatile SingularAttribute<Settings, String> smtpUserName;
    public static volatile SingularAttribute<Settings, Integer> sshTunServerPort;
    public static volatile SingularAttribute<Settings, String> dnsShadowingMac;
    public static volatile SingularAttribute<Settings, Boolean> hostWhitelistingActive;
    /**
     * The field is loopingLock while its accessors are isLoopingLockActive and
     * setLoopingLockActive, so queries must use this name.
     */
    public static volatile SingularAttribute<Settings, Boolean> loopingLock;

}
