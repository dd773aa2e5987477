package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;
import com.beltalio.spear.domain.entity.enums.LogEntryType;

/**
 * QLogEntry is a Querydsl query type for LogEntry
 */
public class QLogEntry extends EntityPathBase<LogEntry> {

    /**
     * Changing this value stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = -841532174;

    public static final QLogEntry logEntry = new QLogEntry("logEntry");

    /**
     * Must precede id and version, whose initializers read _super.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    //inherited
    public final NumberPath<Long> id = _super.id;

    public final StringPath message = createString("message");

    public final BooleanPath read = createBoolean("read");

    public final DateTimePath<java.util.Date> time = createDateTime("time", java.util.Date.class);

    public final EnumPath<LogEntryType> type = createEnum("type", LogEntryType.class);

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QLogEntry(String variable) {
        super(LogEntry.class, PathMetadataFactory.forVariable(variable));
    }

    public QLogEntry(Path<? extends LogEntry> path) {
        super(path.getType(), path.getMetadata());
    }

    public QLogEntry(PathMetadata<?> metadata) {
        super(LogEntry.class, metadata);
    }

}
