/*
 * Holds query paths for PortName: dpid and name strings plus a long portNumber, with id and
 * version inherited through a QBaseEntity view. It has no entity references, so its constructors
 * hand type and metadata directly to EntityPathBase.
 */
package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

/**
 * QPortName is a Querydsl query type for PortName
 */
public class QPortName extends EntityPathBase<PortName> {

    private static final long serialVersionUID = -568878068;

    public static final QPortName portName = new QPortName("portName");

    public final QBaseEntity _super = new QBaseEntity(this);

    /**
     * A StringPath, so predicates on dpid compare text, for example with eq or startsWith, not
     * numeric values.
     */
    public final StringPath dpid = createString("dpid");

    //inherited
    public final NumberPath<Long> id = _super.id;

    public final StringPath name = createString("name");

    /**
     * Long-typed, so literals in predicates must be long, e.g. portNumber.eq(1L).
     */
    public final NumberPath<Long> portNumber = createNumber("portNumber", Long.class);

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QPortName(String variable) {
        super(PortName.class, PathMetadataFactory.forVariable(variable));
    }

    public QPortName(Path<? extends PortName> path) {
        super(path.getType(), path.getMetadata());
    }

    public QPortName(PathMetadata<?> metadata) {
        super(PortName.class, metadata);
    }

}
