/*
 * Query paths for LinkEntity, which joins two device references with a port on each side, plus
 * name, description, createdOn and stateChangeCount. Id and version come from a QBaseEntity over
 * the same metadata. The public constructors all end in the three-argument one, where the inits
 * decide whether the device paths exist.
 */
package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

/**
 * QLinkEntity is a Querydsl query type for LinkEntity
 */
public class QLinkEntity extends EntityPathBase<LinkEntity> {

    private static final long serialVersionUID = -509443619;

    /**
     * DIRECT2 marks both device references for root instances, so both device paths are built
     * there.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QLinkEntity linkEntity = new QLinkEntity("linkEntity");

    public final QBaseEntity _super = new QBaseEntity(this);

    public final DateTimePath<java.util.Date> createdOn = createDateTime("createdOn", java.util.Date.class);

    public final StringPath description = createString("description");

    public final QDeviceEntity firstDeviceEntity;

    public final NumberPath<Long> firstPort = createNumber("firstPort", Long.class);

    //inherited
    public final NumberPath<Long> id;

    public final StringPath name = createString("name");

    public final QDeviceEntity secondDeviceEntity;

    public final NumberPath<Long> secondPort = createNumber("secondPort", Long.class);

    public final NumberPath<Integer> stateChangeCount = createNumber("stateChangeCount", Integer.class);

    //inherited
    public final NumberPath<Long> version;

    public QLinkEntity(String variable) {
        this(LinkEntity.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QLinkEntity(Path<? extends LinkEntity> path) {
        // A root path gets INITS and both device paths; a nested link path gets DEFAULT, so both
        // are null.
        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QLinkEntity(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QLinkEntity(PathMetadata<?> metadata, PathInits inits) {
        this(LinkEntity.class, metadata, inits);
    }

    public QLinkEntity(Class<? extends LinkEntity> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // Each end has its own property name, so firstDeviceEntity with firstPort and
        // secondDeviceEntity with secondPort address different columns; no child inits are passed,
        // leaving each device path's depth to QDeviceEntity.
        this.firstDeviceEntity = inits.isInitialized("firstDeviceEntity") ? new QDeviceEntity(forProperty("firstDeviceEntity")) : null;
        this.id = _super.id;
        this.secondDeviceEntity = inits.isInitialized("secondDeviceEntity") ? new QDeviceEntity(forProperty("secondDeviceEntity")) : null;
        this.version = _super.version;
    }

}
