/*
 * Describes NetworkEntity as typed Querydsl query paths so predicates can refer to its properties
 * with type checks. The static networkEntity instance is a ready root variable. String, comparable
 * and boolean paths cover the entity's own fields, while id and version come from a QBaseEntity
 * view of the same path. Every constructor leads into the three-argument one, whose PathInits
 * decide whether the nested indicatedTree path is built or left null.
 */
package com.beltalio.spear.domain.entity;

import com.hp.util.ip.IpAddress;
import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.ComparablePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

/**
 * QNetworkEntity is a Querydsl query type for NetworkEntity
 */
public class QNetworkEntity extends EntityPathBase<NetworkEntity> {

    private static final long serialVersionUID = -434737583;

    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QNetworkEntity networkEntity = new QNetworkEntity("networkEntity");

    /**
     * Built over this same path, so its id and version paths share this entity's metadata. It must
     * be declared before the inherited fields below, because field initializers run in order and
     * reading _super.id earlier would yield null.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    public final StringPath description = createString("description");

    //inherited
    public final NumberPath<Long> id = _super.id;

    /**
     * Null unless the constructor's inits mark indicatedTree as initialized; navigating through it
     * in that case throws NullPointerException.
     */
    public final QTreeEntity indicatedTree;

    /**
     * A ComparablePath, so queries can use ordering operators such as lt or between on IpAddress
     * values; this relies on IpAddress being Comparable.
     */
    public final ComparablePath<com.hp.util.ip.IpAddress> ip = createComparable("ip", com.hp.util.ip.IpAddress.class);

    public final StringPath name = createString("name");

    public final ComparablePath<com.hp.util.ip.IpAddress> netmask = createComparable("netmask", com.hp.util.ip.IpAddress.class);

    public final BooleanPath useIndicatedTree = createBoolean("useIndicatedTree");

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QNetworkEntity(String variable) {
        this(NetworkEntity.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QNetworkEntity(Path<? extends NetworkEntity> path) {
        // A root path gets the DIRECT2 depth, while a nested one gets DEFAULT, which initializes
        // no references.
        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QNetworkEntity(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QNetworkEntity(PathMetadata<?> metadata, PathInits inits) {
        this(NetworkEntity.class, metadata, inits);
    }

    public QNetworkEntity(Class<? extends NetworkEntity> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // Example: the static root passes DIRECT2, so indicatedTree is created and handed
        // inits.get("indicatedTree"), one level shallower. The tree's own direct references then
        // exist, but theirs do not.
        this.indicatedTree = inits.isInitialized("indicatedTree") ? new QTreeEntity(forProperty("indicatedTree"), inits.get("indicatedTree")) : null;
    }

}
