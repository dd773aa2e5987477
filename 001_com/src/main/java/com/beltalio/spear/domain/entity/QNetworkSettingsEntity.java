/*
 * Provides typed query paths for NetworkSettingsEntity: boolean flags, two integer host limits and
 * a nested mainTree path, with id and version taken from a QBaseEntity view over the same path.
 * Every constructor delegates to the three-argument form, whose PathInits decide whether mainTree
 * is built. The static networkSettingsEntity root uses DIRECT2, so mainTree is built for it.
 */
package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;

/**
 * QNetworkSettingsEntity is a Querydsl query type for NetworkSettingsEntity
 */
public class QNetworkSettingsEntity extends EntityPathBase<NetworkSettingsEntity> {

    private static final long serialVersionUID = 1270407764;

    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QNetworkSettingsEntity networkSettingsEntity = new QNetworkSettingsEntity("networkSettingsEntity");

    public final QBaseEntity _super = new QBaseEntity(this);

    public final BooleanPath active = createBoolean("active");

    public final BooleanPath blockTraffic = createBoolean("blockTraffic");

    /**
     * As a NumberPath<Integer> it supports range predicates such as goe or between on the limit.
     */
    public final NumberPath<Integer> hostLimit = createNumber("hostLimit", Integer.class);

    public final NumberPath<Integer> hostLimitPerPort = createNumber("hostLimitPerPort", Integer.class);

    //inherited
    public final NumberPath<Long> id = _super.id;

    /**
     * Assigned only in the three-argument constructor. It stays null for nested instances created
     * with PathInits.DEFAULT, so a chain through it needs inits that list mainTree.
     */
    public final QTreeEntity mainTree;

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QNetworkSettingsEntity(String variable) {
        this(NetworkSettingsEntity.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QNetworkSettingsEntity(Path<? extends NetworkSettingsEntity> path) {
        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QNetworkSettingsEntity(PathMetadata<?> metadata) {
        // Metadata from PathMetadataFactory.forVariable is root and takes DIRECT2; metadata from
        // forProperty on a parent is not root and takes DEFAULT.
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QNetworkSettingsEntity(PathMetadata<?> metadata, PathInits inits) {
        this(NetworkSettingsEntity.class, metadata, inits);
    }

    public QNetworkSettingsEntity(Class<? extends NetworkSettingsEntity> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        this.mainTree = inits.isInitialized("mainTree") ? new QTreeEntity(forProperty("mainTree"), inits.get("mainTree")) : null;
    }

}
