/*
 * Querydsl query type for WANConnectionQualityEntity: an integer quality and a timestamp tied to a
 * router. The router path is built in the last constructor only when the PathInits cover it. The
 * other constructors choose DIRECT2 for root paths and DEFAULT for nested ones.
 */
package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;

import java.util.Date;

/**
 * QWANConnectionQualityEntity is a Querydsl query type for WANConnectionQualityEntity
 */
@SuppressWarnings("unused")
public class QWANConnectionQualityEntity extends EntityPathBase<WANConnectionQualityEntity> {

    private static final long serialVersionUID = 385095008L;

    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QWANConnectionQualityEntity wANConnectionQualityEntity = new QWANConnectionQualityEntity("wANConnectionQualityEntity");

    public final QBaseEntity _super = new QBaseEntity(this);

    //inherited
    public final NumberPath<Long> id = _super.id;

    public final NumberPath<Integer> quality = createNumber("quality", Integer.class);

    public final QRouterEntity routerEntity;

    /**
     * Date-time path, so queries can filter a router's quality samples by a time range with
     * before, after or between.
     */
    public final DateTimePath<Date> time = createDateTime("time", Date.class);

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QWANConnectionQualityEntity(String variable) {
        this(WANConnectionQualityEntity.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    /**
     * Reuses the given path's type and metadata, so this can wrap a subtype or a path reached
     * through another entity.
     */
    public QWANConnectionQualityEntity(Path<? extends WANConnectionQualityEntity> path) {
        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QWANConnectionQualityEntity(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QWANConnectionQualityEntity(PathMetadata<?> metadata, PathInits inits) {
        this(WANConnectionQualityEntity.class, metadata, inits);
    }

    public QWANConnectionQualityEntity(Class<? extends WANConnectionQualityEntity> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // The router path gets the sub-inits for routerEntity, letting a root instance reach the
        // router's own references one level down.
        this.routerEntity = inits.isInitialized("routerEntity") ? new QRouterEntity(forProperty("routerEntity"), inits.get("routerEntity")) : null;
    }

}
