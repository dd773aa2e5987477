/*
 * Query paths for HostEntity: addressing (mac, dhcpIp), timing (dhcpTimeout, lastSeen), flags,
 * topology coordinates x and y, and two references, switchEntity and indicatedTree. Id and version
 * come from a QBaseEntity over the same metadata. The public constructors all end in the
 * three-argument one, which builds each reference path only when the inits mark it.
 */
package com.beltalio.spear.domain.entity;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.ComparablePath;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

/**
 * QHostEntity is a Querydsl query type for HostEntity
 */
public class QHostEntity extends EntityPathBase<HostEntity> {

    private static final long serialVersionUID = 1838501131;

    /**
     * DIRECT2 applies only to root instances; it marks both references, and its child level is
     * handed on to indicatedTree.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    /**
     * Shared root instance aliased "hostEntity"; queries needing two hosts must create a second
     * instance with another variable.
     */
    public static final QHostEntity hostEntity = new QHostEntity("hostEntity");

    public final QBaseEntity _super = new QBaseEntity(this);

    public final BooleanPath allowStaticIp = createBoolean("allowStaticIp");

    public final BooleanPath banned = createBoolean("banned");

    public final StringPath customName = createString("customName");

    public final ComparablePath<IpAddress> dhcpIp = createComparable("dhcpIp", IpAddress.class);

    public final DateTimePath<java.util.Date> dhcpTimeout = createDateTime("dhcpTimeout", java.util.Date.class);

    //inherited
    public final NumberPath<Long> id;

    public final BooleanPath important = createBoolean("important");

    public final QTreeEntity indicatedTree;

    public final DateTimePath<java.util.Date> lastSeen = createDateTime("lastSeen", java.util.Date.class);

    public final ComparablePath<MacAddress> mac = createComparable("mac", MacAddress.class);

    public final StringPath name = createString("name");

    public final NumberPath<Long> port = createNumber("port", Long.class);

    public final BooleanPath showOnTopo = createBoolean("showOnTopo");

    public final QSwitchEntity switchEntity;

    public final BooleanPath useIndicatedTree = createBoolean("useIndicatedTree");

    //inherited
    public final NumberPath<Long> version;

    public final BooleanPath whitelist = createBoolean("whitelist");

    public final NumberPath<Integer> x = createNumber("x", Integer.class);

    public final NumberPath<Integer> y = createNumber("y", Integer.class);

    public QHostEntity(String variable) {
        this(HostEntity.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QHostEntity(Path<? extends HostEntity> path) {
        // Root paths get INITS and both reference paths; a nested path gets DEFAULT, leaving
        // indicatedTree and switchEntity null.
        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QHostEntity(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QHostEntity(PathMetadata<?> metadata, PathInits inits) {
        this(HostEntity.class, metadata, inits);
    }

    public QHostEntity(Class<? extends HostEntity> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        this.id = _super.id;
        // Receives child inits through inits.get; from DIRECT2 that is DIRECT, so the tree path's
        // own direct references are built as well.
        this.indicatedTree = inits.isInitialized("indicatedTree") ? new QTreeEntity(forProperty("indicatedTree"), inits.get("indicatedTree")) : null;
        // Unlike indicatedTree, no child inits are passed here, so how deep the switch path goes
        // is left to QSwitchEntity.
        this.switchEntity = inits.isInitialized("switchEntity") ? new QSwitchEntity(forProperty("switchEntity")) : null;
        this.version = _super.version;
    }

}
