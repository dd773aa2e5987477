/*
 * Query paths for Condition: expression, priority, the actions collection and the Element
 * properties taken from _super. No single reference property is declared, so every field is set by
 * an initializer and the constructors only pass type and metadata to the superclass.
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
 * QCondition is a Querydsl query type for Condition
 */
public class QCondition extends EntityPathBase<Condition> {

    private static final long serialVersionUID = 1879104443;

    public static final QCondition condition = new QCondition("condition");

    public final QElement _super = new QElement(this);

    /**
     * Element expressions reached through this collection are typed as QAction and carry DIRECT2
     * init depth.
     */
    public final CollectionPath<Action, QAction> actions = this.<Action, QAction>createCollection("actions", Action.class, QAction.class, PathInits.DIRECT2);

    //inherited
    public final StringPath description = _super.description;

    public final StringPath expression = createString("expression");

    //inherited
    public final NumberPath<Long> id = _super.id;

    //inherited
    public final StringPath name = _super.name;

    public final NumberPath<Long> priority = createNumber("priority", Long.class);

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QCondition(String variable) {
        super(Condition.class, PathMetadataFactory.forVariable(variable));
    }

    public QCondition(Path<? extends Condition> path) {
        super(path.getType(), path.getMetadata());
    }

    public QCondition(PathMetadata<?> metadata) {
        super(Condition.class, metadata);
    }

}
