/*
 * Describes the Action entity's properties as Querydsl path expressions so queries can filter,
 * sort and project on them with type checking. The description, id, name and version paths come
 * from an embedded QElement that shares this path's metadata. Every constructor ends in the
 * three-argument one, which uses the PathInits to decide whether the switchEntity reference path
 * is built or left null.
 */
package com.beltalio.spear.domain.entity;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.CollectionPath;
import com.mysema.query.types.path.ComparablePath;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;
import com.beltalio.spear.domain.entity.enums.ActionType;
import com.beltalio.spear.domain.entity.enums.TransportProtocol;

/**
 * QAction is a Querydsl query type for Action
 */
public class QAction extends EntityPathBase<Action> {

    private static final long serialVersionUID = 1972343702;

    /**
     * Init depth used when this path is a root: DIRECT2 ("*.*") reports every direct property as
     * initialized, so root instances get a switchEntity path.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    /**
     * Shared root instance bound to the query variable "action"; a query that needs Action twice,
     * such as a self-join, needs a second instance with another variable name so the aliases do
     * not collide.
     */
    public static final QAction action = new QAction("action");

    /**
     * Element supertype path built over this same path, so its properties resolve against this
     * Action and not a separate entity.
     */
    public final QElement _super = new QElement(this);

    public final BooleanPath alwaysActive = createBoolean("alwaysActive");

    /**
     * Collection path whose element expressions are typed as QCondition and carry DIRECT2 init
     * depth.
     */
    public final CollectionPath<Condition, QCondition> conditions = this.<Condition, QCondition>createCollection("conditions", Condition.class, QCondition.class, PathInits.DIRECT2);

    public final NumberPath<Long> cookie = createNumber("cookie", Long.class);

    public final BooleanPath dblogActive = createBoolean("dblogActive");

    public final StringPath dblogMessage = createString("dblogMessage");

    //inherited
    public final StringPath description;

    public final ComparablePath<IpAddress> destinationIpMatch = createComparable("destinationIpMatch", IpAddress.class);

    public final ComparablePath<IpAddress> destinationIpMatchMask = createComparable("destinationIpMatchMask", IpAddress.class);

    public final ComparablePath<MacAddress> destinationMacMatch = createComparable("destinationMacMatch", MacAddress.class);

    public final NumberPath<Integer> destinationPortMatch = createNumber("destinationPortMatch", Integer.class);

    public final DateTimePath<java.util.Date> disabledByTopoChangeDate = createDateTime("disabledByTopoChangeDate", java.util.Date.class);

    public final BooleanPath disableWhenTopoChanged = createBoolean("disableWhenTopoChanged");

    public final BooleanPath emailActive = createBoolean("emailActive");

    public final StringPath emailContent = createString("emailContent");

    public final StringPath emailRecipient = createString("emailRecipient");

    public final StringPath emailSubject = createString("emailSubject");

    public final BooleanPath enabled = createBoolean("enabled");

    public final StringPath flowActions = createString("flowActions");

    //inherited
    public final NumberPath<Long> id;

    //inherited
    public final StringPath name;

    public final NumberPath<Long> portNumber = createNumber("portNumber", Long.class);

    public final NumberPath<Long> priority = createNumber("priority", Long.class);

    public final ComparablePath<IpAddress> sourceIpMatch = createComparable("sourceIpMatch", IpAddress.class);

    public final ComparablePath<IpAddress> sourceIpMatchMask = createComparable("sourceIpMatchMask", IpAddress.class);

    public final ComparablePath<MacAddress> sourceMacMatch = createComparable("sourceMacMatch", MacAddress.class);

    public final NumberPath<Integer> sourcePortMatch = createNumber("sourcePortMatch", Integer.class);

    public final QSwitchEntity switchEntity;

    public final BooleanPath syslogActive = createBoolean("syslogActive");

    public final StringPath syslogMessage = createString("syslogMessage");

    public final NumberPath<Integer> tableId = createNumber("tableId", Integer.class);

    public final EnumPath<TransportProtocol> transportProtocol = createEnum("transportProtocol", TransportProtocol.class);

    public final EnumPath<ActionType> type = createEnum("type", ActionType.class);

    //inherited
    public final NumberPath<Long> version;

    public final NumberPath<Integer> vlan = createNumber("vlan", Integer.class);

    public QAction(String variable) {
        this(Action.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QAction(Path<? extends Action> path) {
        // Keeps the given path's type and metadata. Only a root path gets INITS; a path nested
        // under a parent property gets DEFAULT, which marks no property initialized, so
        // switchEntity is then null.
        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QAction(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QAction(PathMetadata<?> metadata, PathInits inits) {
        this(Action.class, metadata, inits);
    }

    public QAction(Class<? extends Action> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // Assigned after the field initializers have created _super, so each inherited field is
        // the very path object held by _super.
        this.description = _super.description;
        this.id = _super.id;
        this.name = _super.name;
        this.version = _super.version;
        // Built only when the inits mark it. From the String constructor it is present; under
        // DEFAULT it is null and must not be navigated. No child inits are passed along, so the
        // depth of its own references is left to QSwitchEntity.
        this.switchEntity = inits.isInitialized("switchEntity") ? new QSwitchEntity(forProperty("switchEntity")) : null;
    }
}
