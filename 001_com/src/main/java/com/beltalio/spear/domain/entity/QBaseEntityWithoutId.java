/*
 * Query paths for BaseEntityWithoutId, which exposes only a version property; QElement builds one
 * of these over its own metadata to reach that property.
 */
package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;

/**
 * QBaseEntityWithoutId is a Querydsl query type for BaseEntityWithoutId
 */
public class QBaseEntityWithoutId extends EntityPathBase<BaseEntityWithoutId> {

    private static final long serialVersionUID = -2056282385;

    /**
     * Default root instance, aliased as "baseEntityWithoutId" in queries.
     */
    public static final QBaseEntityWithoutId baseEntityWithoutId = new QBaseEntityWithoutId("baseEntityWithoutId");

    public final NumberPath<Long> version = createNumber("version", Long.class);

    public QBaseEntityWithoutId(String variable) {
        super(BaseEntityWithoutId.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Reuses the given path's type and metadata, which is how a subtype path shares this version
     * property.
     */
    public QBaseEntityWithoutId(Path<? extends BaseEntityWithoutId> path) {
        super(path.getType(), path.getMetadata());
    }

    public QBaseEntityWithoutId(PathMetadata<?> metadata) {
        super(BaseEntityWithoutId.class, metadata);
    }

}
