/*
 * Exposes NosdnedgeEntity's query paths, reusing a QDeviceEntity view of the same path for
 * description, id, name, version, x and y. It adds its own links set and mainLink reference. The
 * three-argument constructor, reached from every other constructor, builds mainLink only when the
 * given PathInits mark it initialized.
 */
package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.SetPath;
import com.mysema.query.types.path.StringPath;

/**
 * QNosdnedgeEntity is a Querydsl query type for NosdnedgeEntity
 */
public class QNosdnedgeEntity extends EntityPathBase<NosdnedgeEntity> {

    private static final long serialVersionUID = -1584424324;

    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QNosdnedgeEntity nosdnedgeEntity = new QNosdnedgeEntity("nosdnedgeEntity");

    /**
     * Supplies the inherited paths below. Its declaration has to precede them, since they read its
     * fields during initialization.
     */
    public final QDeviceEntity _super = new QDeviceEntity(this);

    //inherited
    public final StringPath description = _super.description;

    //inherited
    public final NumberPath<Long> id = _super.id;

    /**
     * A set-valued path: any() yields a QLinkEntity per element, itself initialized with DIRECT2,
     * for predicates such as links.any().id.eq(5L).
     */
    public final SetPath<LinkEntity, QLinkEntity> links = this.<LinkEntity, QLinkEntity>createSet("links", LinkEntity.class, QLinkEntity.class, PathInits.DIRECT2);

    /**
     * Null whenever the inits leave mainLink out, for example under PathInits.DEFAULT on a nested
     * path.
     */
    public final QLinkEntity mainLink;

    //inherited
    public final StringPath name = _super.name;

    //inherited
    public final NumberPath<Long> version = _super.version;

    //inherited
    public final NumberPath<Integer> x = _super.x;

    //inherited
    public final NumberPath<Integer> y = _super.y;

    public QNosdnedgeEntity(String variable) {
        this(NosdnedgeEntity.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QNosdnedgeEntity(Path<? extends NosdnedgeEntity> path) {
        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QNosdnedgeEntity(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QNosdnedgeEntity(PathMetadata<?> metadata, PathInits inits) {
        this(NosdnedgeEntity.class, metadata, inits);
    }

    public QNosdnedgeEntity(Class<? extends NosdnedgeEntity> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // QLinkEntity receives the sub-inits for mainLink, so under the root's DIRECT2 its own
        // direct references are built one level deep.
        this.mainLink = inits.isInitialized("mainLink") ? new QLinkEntity(forProperty("mainLink"), inits.get("mainLink")) : null;
    }

}
