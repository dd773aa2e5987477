/*
 * Querydsl query type for SwitchEntity: each public field is a typed path for building predicates
 * and orderings over one property. Fields shared with the device supertype are taken from the
 * _super path, so both names point to the same path object, while dpid, model, openflowversion and
 * stateChangeCount are created directly on this path.
 */
package com.beltalio.spear.domain.entity;

import com.hp.of.lib.dt.DataPathId;
import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.ComparablePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

/**
 * QSwitchEntity is a Querydsl query type for SwitchEntity
 */
@SuppressWarnings("unused")
public class QSwitchEntity extends EntityPathBase<SwitchEntity> {

    private static final long serialVersionUID = 1836047767L;

    /**
     * Default root path with the variable name switchEntity, for queries that need only one alias
     * of this entity.
     */
    public static final QSwitchEntity switchEntity = new QSwitchEntity("switchEntity");

    public final QDeviceEntity _super = new QDeviceEntity(this);

    //inherited
    public final StringPath description = _super.description;

    /**
     * dpid is a comparable path, so queries can order by it or use range comparisons on DataPathId
     * values.
     */
    public final ComparablePath<DataPathId> dpid = createComparable("dpid", DataPathId.class);

    //inherited
    public final NumberPath<Long> id = _super.id;

    public final StringPath model = createString("model");

    //inherited
    public final StringPath name = _super.name;

    public final NumberPath<Byte> openflowversion = createNumber("openflowversion", Byte.class);

    public final NumberPath<Integer> stateChangeCount = createNumber("stateChangeCount", Integer.class);

    //inherited
    public final NumberPath<Long> version = _super.version;

    //inherited
    public final NumberPath<Integer> x = _super.x;

    //inherited
    public final NumberPath<Integer> y = _super.y;

    /**
     * Builds a root path from a variable name; the Path and PathMetadata constructors wrap an
     * existing path, as when a switch is reached through another entity's property.
     */
    public QSwitchEntity(String variable) {
        super(SwitchEntity.class, PathMetadataFactory.forVariable(variable));
    }

    public QSwitchEntity(Path<? extends SwitchEntity> entity) {
        super(entity.getType(), entity.getMetadata());
    }

    public QSwitchEntity(PathMetadata<?> metadata) {
        super(SwitchEntity.class, metadata);
    }

}
