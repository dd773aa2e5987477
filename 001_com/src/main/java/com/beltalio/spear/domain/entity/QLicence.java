/*
 * Query paths for Licence: a key string plus id and version copied from a QBaseEntity built over
 * the same metadata; no references, so the constructors only forward type and metadata.
 */
package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

/**
 * QLicence is a Querydsl query type for Licence
 */
public class QLicence extends EntityPathBase<Licence> {

    private static final long serialVersionUID = -1953294095;

    /**
     * Default root instance aliased "licence"; a query using licences twice needs another instance
     * with its own variable.
     */
    public static final QLicence licence = new QLicence("licence");

    public final QBaseEntity _super = new QBaseEntity(this);

    //inherited
    public final NumberPath<Long> id = _super.id;

    public final StringPath key = createString("key");

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QLicence(String variable) {
        super(Licence.class, PathMetadataFactory.forVariable(variable));
    }

    public QLicence(Path<? extends Licence> path) {
        super(path.getType(), path.getMetadata());
    }

    public QLicence(PathMetadata<?> metadata) {
        super(Licence.class, metadata);
    }

}
