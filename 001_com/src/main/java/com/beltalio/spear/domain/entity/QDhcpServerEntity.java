/*
 * Query paths for DhcpServerEntity: ip, port, priority and a switchEntity reference, with id and
 * version copied from a QBaseEntity sharing this metadata. The public constructors all end in the
 * three-argument one, where the inits decide whether switchEntity exists.
 */
package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

/**
 * QDhcpServerEntity is a Querydsl query type for DhcpServerEntity
 */
public class QDhcpServerEntity extends EntityPathBase<DhcpServerEntity> {

    private static final long serialVersionUID = -1636493065;

    /**
     * Root-only init depth; with DIRECT2 the switchEntity path is created for the String
     * constructor.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QDhcpServerEntity dhcpServerEntity = new QDhcpServerEntity("dhcpServerEntity");

    public final QBaseEntity _super = new QBaseEntity(this);

    //inherited
    public final NumberPath<Long> id;

    public final StringPath ip = createString("ip");

    public final NumberPath<Long> port = createNumber("port", Long.class);

    public final NumberPath<Integer> priority = createNumber("priority", Integer.class);

    public final QSwitchEntity switchEntity;

    //inherited
    public final NumberPath<Long> version;

    public QDhcpServerEntity(String variable) {
        this(DhcpServerEntity.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QDhcpServerEntity(Path<? extends DhcpServerEntity> path) {
        // Root paths get INITS, nested paths DEFAULT; for example, a DHCP server path reached
        // through another entity's property has a null switchEntity.
        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QDhcpServerEntity(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QDhcpServerEntity(PathMetadata<?> metadata, PathInits inits) {
        this(DhcpServerEntity.class, metadata, inits);
    }

    public QDhcpServerEntity(Class<? extends DhcpServerEntity> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        this.id = _super.id;
        // No child inits are passed, so the depth of the switch path's own references is left to
        // QSwitchEntity; when the inits do not mark switchEntity the field stays null.
        this.switchEntity = inits.isInitialized("switchEntity") ? new QSwitchEntity(forProperty("switchEntity")) : null;
        this.version = _super.version;
    }

}
