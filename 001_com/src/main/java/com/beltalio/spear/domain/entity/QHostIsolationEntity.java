/*
 * Query paths for HostIsolationEntity, which holds two NetworkEntity references plus id and
 * version from a QBaseEntity over the same metadata. The public constructors all end in the
 * three-argument one, which builds each network path only when the inits mark it.
 */
package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;

/**
 * QHostIsolationEntity is a Querydsl query type for HostIsolationEntity
 */
public class QHostIsolationEntity extends EntityPathBase<HostIsolationEntity> {

    private static final long serialVersionUID = 515727401;

    /**
     * With DIRECT2 a root instance builds both network paths and passes them DIRECT as their own
     * inits.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QHostIsolationEntity hostIsolationEntity = new QHostIsolationEntity("hostIsolationEntity");

    public final QBaseEntity _super = new QBaseEntity(this);

    public final QNetworkEntity firstNetwork;

    //inherited
    public final NumberPath<Long> id;

    public final QNetworkEntity secondNetwork;

    //inherited
    public final NumberPath<Long> version;

    public QHostIsolationEntity(String variable) {
        this(HostIsolationEntity.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QHostIsolationEntity(Path<? extends HostIsolationEntity> path) {
        // Only a root path receives INITS; under DEFAULT both network fields are null, so code
        // navigating them needs a root instance or explicit inits.
        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QHostIsolationEntity(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QHostIsolationEntity(PathMetadata<?> metadata, PathInits inits) {
        this(HostIsolationEntity.class, metadata, inits);
    }

    public QHostIsolationEntity(Class<? extends HostIsolationEntity> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // Both network paths share the QNetworkEntity type but hang off distinct property names,
        // so a condition on firstNetwork never matches secondNetwork's columns.
        this.firstNetwork = inits.isInitialized("firstNetwork") ? new QNetworkEntity(forProperty("firstNetwork"), inits.get("firstNetwork")) : null;
        this.id = _super.id;
        this.secondNetwork = inits.isInitialized("secondNetwork") ? new QNetworkEntity(forProperty("secondNetwork"), inits.get("secondNetwork")) : null;
        this.version = _super.version;
    }

}
