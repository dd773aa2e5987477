/*
 * Querydsl query type for TreeEntity, with string paths, a collection path over links and two
 * switch reference paths. Every constructor funnels into the last one, which checks the PathInits
 * to decide whether mainRoot and backupRoot are built or left null.
 */
package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.CollectionPath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

/**
 * QTreeEntity is a Querydsl query type for TreeEntity
 */
@SuppressWarnings("unused")
public class QTreeEntity extends EntityPathBase<TreeEntity> {

    private static final long serialVersionUID = -704251263L;

    /**
     * DIRECT2 initializes reference paths two levels deep and is applied only when this path is a
     * root; nested instances get DEFAULT.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QTreeEntity treeEntity = new QTreeEntity("treeEntity");

    public final QBaseEntity _super = new QBaseEntity(this);

    /**
     * Null when the inits do not cover backupRoot, as on a path built with DEFAULT inits, so
     * chained access through it throws NullPointerException.
     */
    public final QSwitchEntity backupRoot;

    public final StringPath description = createString("description");

    //inherited
    public final NumberPath<Long> id = _super.id;

    /**
     * Collection path whose element paths are QLinkEntity instances, for use with any() or joins
     * over a tree's links.
     */
    public final CollectionPath<LinkEntity, QLinkEntity> links = this.<LinkEntity, QLinkEntity>createCollection("links", LinkEntity.class, QLinkEntity.class, PathInits.DIRECT2);

    public final QSwitchEntity mainRoot;

    public final StringPath name = createString("name");

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QTreeEntity(String variable) {
        this(TreeEntity.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QTreeEntity(Path<? extends TreeEntity> path) {
        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QTreeEntity(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QTreeEntity(PathMetadata<?> metadata, PathInits inits) {
        this(TreeEntity.class, metadata, inits);
    }

    public QTreeEntity(Class<? extends TreeEntity> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // forProperty creates the child metadata under this path, for example
        // treeEntity.backupRoot; the switch path takes no inits because QSwitchEntity holds no
        // references.
        this.backupRoot = inits.isInitialized("backupRoot") ? new QSwitchEntity(forProperty("backupRoot")) : null;
        this.mainRoot = inits.isInitialized("mainRoot") ? new QSwitchEntity(forProperty("mainRoot")) : null;
    }

}
