/*
 * Maps the Settings entity to typed query paths so predicates can test its switches, server
 * settings and limits; id and version come from a QBaseEntity view over the same path. The
 * properties are booleans, strings, integers and one date. No entity references exist, so the
 * three constructors hand type and metadata straight to EntityPathBase.
 */
package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

import java.util.Date;

/**
 * QSettings is a Querydsl query type for Settings
 */
public class QSettings extends EntityPathBase<Settings> {

    private static final long serialVersionUID = 137558403;

    public static final QSettings settings = new QSettings("settings");

    /**
     * Declared before id and version because those fields read its paths while the instance is
     * being initialized.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    public final BooleanPath clearPassActive = createBoolean("clearPassActive");

    public final StringPath clearPassClientId = createString("clearPassClientId");

    public final StringPath clearPassClientSecret = createString("clearPassClientSecret");

    public final StringPath clearPassServer = createString("clearPassServer");

    public final BooleanPath denyStaticIpActive = createBoolean("denyStaticIpActive");

    public final BooleanPath dhcpSnoopingActive = createBoolean("dhcpSnoopingActive");

    public final BooleanPath dnsSecurityActive = createBoolean("dnsSecurityActive");

    public final BooleanPath dnsShadowingActive = createBoolean("dnsShadowingActive");

    /**
     * A StringPath, not a ComparablePath of IpAddress as in the network and router paths, so
     * matches on it and on dnsShadowingMac are text comparisons.
     */
    public final StringPath dnsShadowingIp = createString("dnsShadowingIp");

    public final StringPath dnsShadowingMac = createString("dnsShadowingMac");

    public final StringPath emailAddress = createString("emailAddress");

    public final BooleanPath hostWhitelistingActive = createBoolean("hostWhitelistingActive");

    //inherited
    public final NumberPath<Long> id = _super.id;

    /**
     * A DateTimePath, so a query can use before, after or between against a java.util.Date, e.g.
     * installationTrialEnd.before(now).
     */
    public final DateTimePath<java.util.Date> installationTrialEnd = createDateTime("installationTrialEnd", java.util.Date.class);

    public final BooleanPath loopingLock = createBoolean("loopingLock");

    public final StringPath smtpPassword = createString("smtpPassword");

    public final StringPath smtpServerName = createString("smtpServerName");

    /**
     * The port paths are NumberPath<Integer>, so range checks such as between(1, 65535) can be
     * written against them.
     */
    public final NumberPath<Integer> smtpServerPort = createNumber("smtpServerPort", Integer.class);

    public final StringPath smtpUserName = createString("smtpUserName");

    public final BooleanPath sshTunActive = createBoolean("sshTunActive");

    public final StringPath sshTunPass = createString("sshTunPass");

    public final StringPath sshTunRSAPriv = createString("sshTunRSAPriv");

    public final StringPath sshTunServer = createString("sshTunServer");

    public final NumberPath<Integer> sshTunServerPort = createNumber("sshTunServerPort", Integer.class);

    /**
     * The L and R suffixed ports, here and in the WWW pair below, are separate integer paths with
     * no link between them in the query type.
     */
    public final NumberPath<Integer> sshTunSSHPortL = createNumber("sshTunSSHPortL", Integer.class);

    public final NumberPath<Integer> sshTunSSHPortR = createNumber("sshTunSSHPortR", Integer.class);

    public final StringPath sshTunUser = createString("sshTunUser");

    public final NumberPath<Integer> sshTunWWWPortL = createNumber("sshTunWWWPortL", Integer.class);

    public final NumberPath<Integer> sshTunWWWPortR = createNumber("sshTunWWWPortR", Integer.class);

    /**
     * Each storm blocker has the same three paths, an Active flag, a MaxPerSec integer and a
     * Timeout integer, repeated for the Arp, Dhcp and Dns prefixes.
     */
    public final BooleanPath stormArpBlockerActive = createBoolean("stormArpBlockerActive");

    public final NumberPath<Integer> stormArpBlockerMaxPerSec = createNumber("stormArpBlockerMaxPerSec", Integer.class);

    public final NumberPath<Integer> stormArpBlockerTimeout = createNumber("stormArpBlockerTimeout", Integer.class);

    public final BooleanPath stormDhcpBlockerActive = createBoolean("stormDhcpBlockerActive");

    public final NumberPath<Integer> stormDhcpBlockerMaxPerSec = createNumber("stormDhcpBlockerMaxPerSec", Integer.class);

    public final NumberPath<Integer> stormDhcpBlockerTimeout = createNumber("stormDhcpBlockerTimeout", Integer.class);

    public final BooleanPath stormDnsBlockerActive = createBoolean("stormDnsBlockerActive");

    public final NumberPath<Integer> stormDnsBlockerMaxPerSec = createNumber("stormDnsBlockerMaxPerSec", Integer.class);

    public final NumberPath<Integer> stormDnsBlockerTimeout = createNumber("stormDnsBlockerTimeout", Integer.class);

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QSettings(String variable) {
        super(Settings.class, PathMetadataFactory.forVariable(variable));
    }

    public QSettings(Path<? extends Settings> path) {
        super(path.getType(), path.getMetadata());
    }

    public QSettings(PathMetadata<?> metadata) {
        super(Settings.class, metadata);
    }

}
