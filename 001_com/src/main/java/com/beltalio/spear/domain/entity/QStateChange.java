/*
 * Supplies typed query paths for StateChange: a boolean state, a timestamp and a reference to a
 * QElement, with id and version inherited through QBaseEntity. Every constructor leads to the
 * three-argument one, which creates the element path only when the PathInits list it. DIRECT2 does
 * list it, so the static stateChange root has element.
 */
package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;

import java.util.Date;

/**
 * QStateChange is a Querydsl query type for StateChange
 */
public class QStateChange extends EntityPathBase<StateChange> {

    private static final long serialVersionUID = 1447139905;

    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QStateChange stateChange = new QStateChange("stateChange");

    public final QBaseEntity _super = new QBaseEntity(this);

    /**
     * Null when element is not initialized, so nested StateChange paths built with DEFAULT cannot
     * navigate through it.
     */
    public final QElement element;

    //inherited
    public final NumberPath<Long> id = _super.id;

    public final BooleanPath state = createBoolean("state");

    /**
     * A DateTimePath, so a query can order changes by time or restrict them with after or between.
     */
    public final DateTimePath<java.util.Date> time = createDateTime("time", java.util.Date.class);

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QStateChange(String variable) {
        this(StateChange.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QStateChange(Path<? extends StateChange> path) {
        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QStateChange(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QStateChange(PathMetadata<?> metadata, PathInits inits) {
        this(StateChange.class, metadata, inits);
    }

    public QStateChange(Class<? extends StateChange> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // QElement is built from the property metadata alone, without inits.get("element"), so
        // nested references inside it follow its own constructor's defaults.
        this.element = inits.isInitialized("element") ? new QElement(forProperty("element")) : null;
    }

}
