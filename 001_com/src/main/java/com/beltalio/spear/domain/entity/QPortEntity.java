/*
 * Gives PortEntity typed query paths: an integer hostLimit, a long portNumber and a switchEntity
 * reference, with id and version taken from a QBaseEntity view. All constructors end in the
 * three-argument one, which creates switchEntity only when the PathInits include it. The static
 * portEntity root uses DIRECT2, so it does.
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
 * QPortEntity is a Querydsl query type for PortEntity
 */
public class QPortEntity extends EntityPathBase<PortEntity> {

    private static final long serialVersionUID = -1476417244;

    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QPortEntity portEntity = new QPortEntity("portEntity");

    public final QBaseEntity _super = new QBaseEntity(this);

    public final NumberPath<Integer> hostLimit = createNumber("hostLimit", Integer.class);

    //inherited
    public final NumberPath<Long> id = _super.id;

    public final StringPath name = createString("name");

    /**
     * Long-typed, so predicates need long literals, e.g. portNumber.eq(3L); a plain int literal
     * does not fit the generic type.
     */
    public final NumberPath<Long> portNumber = createNumber("portNumber", Long.class);

    /**
     * Null when the inits omit switchEntity, as with DEFAULT on a nested path.
     */
    public final QSwitchEntity switchEntity;

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QPortEntity(String variable) {
        this(PortEntity.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QPortEntity(Path<? extends PortEntity> path) {
        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QPortEntity(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QPortEntity(PathMetadata<?> metadata, PathInits inits) {
        this(PortEntity.class, metadata, inits);
    }

    public QPortEntity(Class<? extends PortEntity> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // No nested inits are forwarded here, only the property path, so how deep QSwitchEntity's
        // own references go is left to its metadata-only constructor.
        this.switchEntity = inits.isInitialized("switchEntity") ? new QSwitchEntity(forProperty("switchEntity")) : null;
    }

}
