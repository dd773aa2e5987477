/*
 * Querydsl query type for WanbalancerEntity, with string paths for configuration, description and
 * name and a boolean path for enabled. It holds no entity references, so its constructors need no
 * PathInits and pass only the type and metadata to EntityPathBase.
 */
package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

/**
 * QWanbalancerEntity is a Querydsl query type for WanbalancerEntity
 */
@SuppressWarnings("unused")
public class QWanbalancerEntity extends EntityPathBase<WanbalancerEntity> {

    private static final long serialVersionUID = -690139363L;

    public static final QWanbalancerEntity wanbalancerEntity = new QWanbalancerEntity("wanbalancerEntity");

    /**
     * Base entity path whose id and version fields are re-exported below, so both names refer to
     * the same paths.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    public final StringPath configuration = createString("configuration");

    public final StringPath description = createString("description");

    /**
     * Boolean path for predicates such as enabled.isTrue().
     */
    public final BooleanPath enabled = createBoolean("enabled");

    //inherited
    public final NumberPath<Long> id = _super.id;

    public final StringPath name = createString("name");

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QWanbalancerEntity(String variable) {
        super(WanbalancerEntity.class, PathMetadataFactory.forVariable(variable));
    }

    public QWanbalancerEntity(Path<? extends WanbalancerEntity> entity) {
        super(entity.getType(), entity.getMetadata());
    }

    public QWanbalancerEntity(PathMetadata<?> metadata) {
        super(WanbalancerEntity.class, metadata);
    }

}
