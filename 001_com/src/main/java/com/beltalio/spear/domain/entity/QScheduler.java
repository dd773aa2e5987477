/*
 * Lists the query paths for Scheduler, with description, id, name and version taken from a
 * QElement view over the same path rather than QBaseEntity. The remaining paths are a day-of-month
 * number, seven weekday booleans, fromHour and toHour strings, and a SchedulerType enum. It has no
 * entity references, so its constructors pass type and metadata directly to EntityPathBase without
 * PathInits.
 */
package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;
import com.beltalio.spear.domain.entity.enums.SchedulerType;

/**
 * QScheduler is a Querydsl query type for Scheduler
 */
public class QScheduler extends EntityPathBase<Scheduler> {

    private static final long serialVersionUID = -1715261605;

    public static final QScheduler scheduler = new QScheduler("scheduler");

    /**
     * Declared ahead of the inherited fields, which read its paths while this instance
     * initializes.
     */
    public final QElement _super = new QElement(this);

    public final NumberPath<Integer> dayOfMonth = createNumber("dayOfMonth", Integer.class);

    //inherited
    public final StringPath description = _super.description;

    public final BooleanPath friday = createBoolean("friday");

    /**
     * A StringPath, so ordering predicates here and on toHour compare text: "09:00" sorts before
     * "10:00", but "9:00" sorts after it.
     */
    public final StringPath fromHour = createString("fromHour");

    //inherited
    public final NumberPath<Long> id = _super.id;

    public final BooleanPath monday = createBoolean("monday");

    //inherited
    public final StringPath name = _super.name;

    public final BooleanPath saturday = createBoolean("saturday");

    public final BooleanPath sunday = createBoolean("sunday");

    public final BooleanPath thursday = createBoolean("thursday");

    public final StringPath toHour = createString("toHour");

    public final BooleanPath tuesday = createBoolean("tuesday");

    /**
     * An EnumPath, so eq and in accept only SchedulerType constants.
     */
    public final EnumPath<com.beltalio.spear.domain.entity.enums.SchedulerType> type = createEnum("type", com.beltalio.spear.domain.entity.enums.SchedulerType.class);

    //inherited
    public final NumberPath<Long> version = _super.version;

    public final BooleanPath wednesday = createBoolean("wednesday");

    public QScheduler(String variable) {
        super(Scheduler.class, PathMetadataFactory.forVariable(variable));
    }

    public QScheduler(Path<? extends Scheduler> path) {
        super(path.getType(), path.getMetadata());
    }

    public QScheduler(PathMetadata<?> metadata) {
        super(Scheduler.class, metadata);
    }

}
