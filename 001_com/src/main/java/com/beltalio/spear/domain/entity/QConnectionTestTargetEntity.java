/*
 * Query paths for ConnectionTestTargetEntity: its ip and a routerEntity reference, plus id and
 * version taken from a QBaseEntity built over the same metadata. The public constructors all end
 * in the three-argument one, which builds routerEntity only when the inits mark it.
 */
package com.beltalio.spear.domain.entity;

import com.hp.util.ip.IpAddress;
import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.ComparablePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;

/**
 * QConnectionTestTargetEntity is a Querydsl query type for ConnectionTestTargetEntity
 */
public class QConnectionTestTargetEntity extends EntityPathBase<ConnectionTestTargetEntity> {

    private static final long serialVersionUID = 1258310372;

    /**
     * DIRECT2 marks every direct property and its direct properties, so a root instance builds
     * routerEntity and passes one more level down to it.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QConnectionTestTargetEntity connectionTestTargetEntity = new QConnectionTestTargetEntity("connectionTestTargetEntity");

    public final QBaseEntity _super = new QBaseEntity(this);

    //inherited
    public final NumberPath<Long> id;

    public final ComparablePath<IpAddress> ip = createComparable("ip", IpAddress.class);

    public final QRouterEntity routerEntity;

    //inherited
    public final NumberPath<Long> version;

    public QConnectionTestTargetEntity(String variable) {
        this(ConnectionTestTargetEntity.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QConnectionTestTargetEntity(Path<? extends ConnectionTestTargetEntity> path) {
        // A root path gets INITS; a nested path gets DEFAULT, which leaves routerEntity null.
        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QConnectionTestTargetEntity(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QConnectionTestTargetEntity(PathMetadata<?> metadata, PathInits inits) {
        this(ConnectionTestTargetEntity.class, metadata, inits);
    }

    public QConnectionTestTargetEntity(Class<? extends ConnectionTestTargetEntity> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        this.id = _super.id;
        // inits.get hands the child inits to the router path; from DIRECT2 the child is DIRECT
        // ("*"), so the router's own direct references are also built. Under DEFAULT the condition
        // fails and the field is null.
        this.routerEntity = inits.isInitialized("routerEntity") ? new QRouterEntity(forProperty("routerEntity"), inits.get("routerEntity")) : null;
        this.version = _super.version;
    }

}
