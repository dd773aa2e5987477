package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

/**
 * QDeviceEntity is a Querydsl query type for DeviceEntity
 */
public class QDeviceEntity extends EntityPathBase<DeviceEntity> {

    /**
     * Changing this value stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = -1204585717;

    public static final QDeviceEntity deviceEntity = new QDeviceEntity("deviceEntity");

    /**
     * Must precede version, whose initializer reads _super.version.
     */
    public final QBaseEntityWithoutId _super = new QBaseEntityWithoutId(this);

    public final StringPath description = createString("description");

    /**
     * id is declared here because QBaseEntityWithoutId supplies only version.
     */
    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath name = createString("name");

    //inherited
    public final NumberPath<Long> version = _super.version;

    public final NumberPath<Integer> x = createNumber("x", Integer.class);

    public final NumberPath<Integer> y = createNumber("y", Integer.class);

    public QDeviceEntity(String variable) {
        super(DeviceEntity.class, PathMetadataFactory.forVariable(variable));
    }

    public QDeviceEntity(Path<? extends DeviceEntity> path) {
        super(path.getType(), path.getMetadata());
    }

    public QDeviceEntity(PathMetadata<?> metadata) {
        super(DeviceEntity.class, metadata);
    }

}
