package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;

/**
 * QBaseEntity is a Querydsl query type for BaseEntity
 */
public class QBaseEntity extends EntityPathBase<BaseEntity> {

    /**
     * Changing this value stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = 1731447010;

    public static final QBaseEntity baseEntity = new QBaseEntity("baseEntity");

    /**
     * Must precede version, whose initializer reads _super.version.
     */
    public final QBaseEntityWithoutId _super = new QBaseEntityWithoutId(this);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QBaseEntity(String variable) {
        super(BaseEntity.class, PathMetadataFactory.forVariable(variable));
    }

    public QBaseEntity(Path<? extends BaseEntity> path) {
        super(path.getType(), path.getMetadata());
    }

    public QBaseEntity(PathMetadata<?> metadata) {
        super(BaseEntity.class, metadata);
    }

}
