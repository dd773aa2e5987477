/*
 * Querydsl query type for SwitchName, exposing dpid and name as string paths and reusing the base
 * entity's id and version paths through _super.
 */
package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

/**
 * QSwitchName is a Querydsl query type for SwitchName
 */
@SuppressWarnings("unused")
public class QSwitchName extends EntityPathBase<SwitchName> {

    private static final long serialVersionUID = -1293921985L;

    public static final QSwitchName switchName = new QSwitchName("switchName");

    public final QBaseEntity _super = new QBaseEntity(this);

    /**
     * Unlike the dpid in QSwitchEntity, this dpid is a plain string path, so comparisons and
     * ordering follow string rules, not DataPathId ordering.
     */
    public final StringPath dpid = createString("dpid");

    //inherited
    public final NumberPath<Long> id = _super.id;

    public final StringPath name = createString("name");

    //inherited
    public final NumberPath<Long> version = _super.version;

    /**
     * Builds a root path; the Path and PathMetadata constructors serve nested use under another
     * path.
     */
    public QSwitchName(String variable) {
        super(SwitchName.class, PathMetadataFactory.forVariable(variable));
    }

    public QSwitchName(Path<? extends SwitchName> entity) {
        super(entity.getType(), entity.getMetadata());
    }

    public QSwitchName(PathMetadata<?> metadata) {
        super(SwitchName.class, metadata);
    }

}
