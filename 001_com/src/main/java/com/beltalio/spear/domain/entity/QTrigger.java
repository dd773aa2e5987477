/*
 * Querydsl query type for Trigger, which can point at a nosdnedge, router or switch entity and
 * carries limits, thresholds and enum kinds. Paths from the element supertype come from _super.
 * The root instance uses DIRECT2 inits, so its three reference paths exist and the references
 * inside the nosdnedge and router paths are built one level further. Instances created under
 * another path get DEFAULT inits, and their reference fields stay null.
 */
package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;
import com.beltalio.spear.domain.entity.enums.NosdnedgeTriggerType;
import com.beltalio.spear.domain.entity.enums.RouterTriggerType;
import com.beltalio.spear.domain.entity.enums.SwitchPortTriggerType;
import com.beltalio.spear.domain.entity.enums.TriggerType;

import java.math.BigDecimal;

/**
 * QTrigger is a Querydsl query type for Trigger
 */
@SuppressWarnings("unused")
public class QTrigger extends EntityPathBase<Trigger> {

    private static final long serialVersionUID = 1115024472L;

    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QTrigger trigger = new QTrigger("trigger");

    /**
     * Supplies description, id, name and version, which are re-exported below so callers need not
     * go through _super.
     */
    public final QElement _super = new QElement(this);

    public final NumberPath<Integer> activationLimit = createNumber("activationLimit", Integer.class);

    public final NumberPath<Integer> deactivationLimit = createNumber("deactivationLimit", Integer.class);

    public final BooleanPath defaultState = createBoolean("defaultState");

    //inherited
    public final StringPath description = _super.description;

    //inherited
    public final NumberPath<Long> id = _super.id;

    //inherited
    public final StringPath name = _super.name;

    /**
     * Set only when the inits cover nosdnedgeEntity; otherwise it is null and dereferencing it
     * throws NullPointerException.
     */
    public final QNosdnedgeEntity nosdnedgeEntity;

    public final EnumPath<NosdnedgeTriggerType> nosdnedgeTriggerType = createEnum("nosdnedgeTriggerType", NosdnedgeTriggerType.class);

    public final NumberPath<Long> portNumber = createNumber("portNumber", Long.class);

    public final QRouterEntity routerEntity;

    public final EnumPath<RouterTriggerType> routerTriggerType = createEnum("routerTriggerType", RouterTriggerType.class);

    public final QSwitchEntity switchEntity;

    /**
     * The BigDecimal paths keep activation and deactivation thresholds exact in comparisons, apart
     * from the integer activationLimit and deactivationLimit.
     */
    public final NumberPath<BigDecimal> switchPortTriggerActivationValue = createNumber("switchPortTriggerActivationValue", BigDecimal.class);

    public final NumberPath<BigDecimal> switchPortTriggerDeactivationValue = createNumber("switchPortTriggerDeactivationValue", BigDecimal.class);

    public final EnumPath<SwitchPortTriggerType> switchPortTriggerType = createEnum("switchPortTriggerType", SwitchPortTriggerType.class);

    public final EnumPath<TriggerType> type = createEnum("type", TriggerType.class);

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QTrigger(String variable) {
        this(Trigger.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    /**
     * A path with no parent counts as root and gets INITS; any nested path gets DEFAULT, which
     * stops reference initialization at that level.
     */
    public QTrigger(Path<? extends Trigger> path) {
        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QTrigger(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QTrigger(PathMetadata<?> metadata, PathInits inits) {
        this(Trigger.class, metadata, inits);
    }

    public QTrigger(Class<? extends Trigger> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // inits.get hands down the sub-inits for this property, so DIRECT2 reaches the references
        // inside the nosdnedge and router paths; the switch path takes none.
        this.nosdnedgeEntity = inits.isInitialized("nosdnedgeEntity") ? new QNosdnedgeEntity(forProperty("nosdnedgeEntity"), inits.get("nosdnedgeEntity")) : null;
        this.routerEntity = inits.isInitialized("routerEntity") ? new QRouterEntity(forProperty("routerEntity"), inits.get("routerEntity")) : null;
        this.switchEntity = inits.isInitialized("switchEntity") ? new QSwitchEntity(forProperty("switchEntity")) : null;
    }

}
