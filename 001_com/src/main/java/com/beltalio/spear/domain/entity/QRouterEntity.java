/*
 * Builds the query paths for RouterEntity. The device paths description, id, name, version, x and
 * y come from a QDeviceEntity view over the same path. The router adds connection-test settings,
 * IP and MAC address paths, blocking flags, three set-valued associations and two single
 * references, indicatedTree and mainLink. Every constructor reaches the three-argument one, which
 * creates each reference only when the supplied PathInits include it. The static routerEntity root
 * is a variable path, so it gets DIRECT2 and both references are present.
 */
package com.beltalio.spear.domain.entity;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.ComparablePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.SetPath;
import com.mysema.query.types.path.StringPath;

/**
 * QRouterEntity is a Querydsl query type for RouterEntity
 */
public class QRouterEntity extends EntityPathBase<RouterEntity> {

    private static final long serialVersionUID = 315267564;

    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QRouterEntity routerEntity = new QRouterEntity("routerEntity");

    /**
     * Must be declared before the inherited fields, which copy its paths during field
     * initialization.
     */
    public final QDeviceEntity _super = new QDeviceEntity(this);

    public final BooleanPath connectionTestActive = createBoolean("connectionTestActive");

    /**
     * A NumberPath<Integer>, so thresholds can be tested with gt, loe or between.
     */
    public final NumberPath<Integer> connectionTestMaxLatency = createNumber("connectionTestMaxLatency", Integer.class);

    /**
     * IpAddress-typed, so it can be compared against ipAddress or an IpAddress literal with eq, lt
     * or between.
     */
    public final ComparablePath<com.hp.util.ip.IpAddress> connectionTestSource = createComparable("connectionTestSource", com.hp.util.ip.IpAddress.class);

    /**
     * Element paths obtained with any() are QConnectionTestTargetEntity instances initialized with
     * DIRECT2. The same holds for links and wanConnectionQualityEntities below with their own
     * element types.
     */
    public final SetPath<ConnectionTestTargetEntity, QConnectionTestTargetEntity> connectionTestTargetEntities = this.<ConnectionTestTargetEntity, QConnectionTestTargetEntity>createSet("connectionTestTargetEntities", ConnectionTestTargetEntity.class, QConnectionTestTargetEntity.class, PathInits.DIRECT2);

    //inherited
    public final StringPath description = _super.description;

    //inherited
    public final NumberPath<Long> id = _super.id;

    public final QTreeEntity indicatedTree;

    public final ComparablePath<com.hp.util.ip.IpAddress> ipAddress = createComparable("ipAddress", com.hp.util.ip.IpAddress.class);

    public final SetPath<LinkEntity, QLinkEntity> links = this.<LinkEntity, QLinkEntity>createSet("links", LinkEntity.class, QLinkEntity.class, PathInits.DIRECT2);

    /**
     * ComparablePath requires MacAddress to be Comparable, so MAC values can be ordered as well as
     * matched.
     */
    public final ComparablePath<com.hp.util.ip.MacAddress> macAddress = createComparable("macAddress", com.hp.util.ip.MacAddress.class);

    public final QLinkEntity mainLink;

    //inherited
    public final StringPath name = _super.name;

    public final BooleanPath totalBlocking = createBoolean("totalBlocking");

    public final BooleanPath useIndicatedTree = createBoolean("useIndicatedTree");

    //inherited
    public final NumberPath<Long> version = _super.version;

    public final SetPath<WANConnectionQualityEntity, QWANConnectionQualityEntity> wanConnectionQualityEntities = this.<WANConnectionQualityEntity, QWANConnectionQualityEntity>createSet("wanConnectionQualityEntities", WANConnectionQualityEntity.class, QWANConnectionQualityEntity.class, PathInits.DIRECT2);

    //inherited
    public final NumberPath<Integer> x = _super.x;

    //inherited
    public final NumberPath<Integer> y = _super.y;

    public QRouterEntity(String variable) {
        this(RouterEntity.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QRouterEntity(Path<? extends RouterEntity> path) {
        // Example: new QRouterEntity(QRouterEntity.routerEntity) sees root metadata and uses
        // DIRECT2. A path made by forProperty would instead use DEFAULT and leave both references
        // null.
        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QRouterEntity(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QRouterEntity(PathMetadata<?> metadata, PathInits inits) {
        this(RouterEntity.class, metadata, inits);
    }

    public QRouterEntity(Class<? extends RouterEntity> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // The two references are independent: each checks its own name in inits and receives its
        // own sub-inits. A custom PathInits can therefore enable one and leave the other null.
        this.indicatedTree = inits.isInitialized("indicatedTree") ? new QTreeEntity(forProperty("indicatedTree"), inits.get("indicatedTree")) : null;
        this.mainLink = inits.isInitialized("mainLink") ? new QLinkEntity(forProperty("mainLink"), inits.get("mainLink")) : null;
    }

}
