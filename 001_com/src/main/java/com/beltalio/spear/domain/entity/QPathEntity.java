/*
 * Declares query paths for PathEntity: name and description strings, a links collection, and id
 * and version inherited through a QBaseEntity view. With no single-valued entity references to
 * prepare, its constructors pass straight to EntityPathBase and take no PathInits.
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
 * QPathEntity is a Querydsl query type for PathEntity
 */
public class QPathEntity extends EntityPathBase<PathEntity> {

    private static final long serialVersionUID = -516347448;

    public static final QPathEntity pathEntity = new QPathEntity("pathEntity");

    public final QBaseEntity _super = new QBaseEntity(this);

    public final StringPath description = createString("description");

    //inherited
    public final NumberPath<Long> id = _super.id;

    /**
     * A CollectionPath rather than a SetPath, matching a Collection-typed property. Elements
     * reached through any() are QLinkEntity paths initialized with DIRECT2.
     */
    public final CollectionPath<LinkEntity, QLinkEntity> links = this.<LinkEntity, QLinkEntity>createCollection("links", LinkEntity.class, QLinkEntity.class, PathInits.DIRECT2);

    public final StringPath name = createString("name");

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QPathEntity(String variable) {
        super(PathEntity.class, PathMetadataFactory.forVariable(variable));
    }

    public QPathEntity(Path<? extends PathEntity> path) {
        // Keeps the given path's type and metadata, so the new instance refers to the same
        // variable or property as the argument.
        super(path.getType(), path.getMetadata());
    }

    public QPathEntity(PathMetadata<?> metadata) {
        super(PathEntity.class, metadata);
    }

}
