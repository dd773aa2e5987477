/*
 * Query paths for DnsServerEntity: ip and priority plus id and version from a QBaseEntity built
 * over this path. No reference property is declared, so plain field initializers suffice and the
 * constructors only forward type and metadata.
 */
package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

/**
 * QDnsServerEntity is a Querydsl query type for DnsServerEntity
 */
public class QDnsServerEntity extends EntityPathBase<DnsServerEntity> {

    private static final long serialVersionUID = 851614575;

    public static final QDnsServerEntity dnsServerEntity = new QDnsServerEntity("dnsServerEntity");

    /**
     * Built before the inherited fields below, because initializers run in textual order and those
     * fields read its id and version.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    //inherited
    public final NumberPath<Long> id = _super.id;

    public final StringPath ip = createString("ip");

    public final NumberPath<Integer> priority = createNumber("priority", Integer.class);

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QDnsServerEntity(String variable) {
        super(DnsServerEntity.class, PathMetadataFactory.forVariable(variable));
    }

    public QDnsServerEntity(Path<? extends DnsServerEntity> path) {
        super(path.getType(), path.getMetadata());
    }

    public QDnsServerEntity(PathMetadata<?> metadata) {
        super(DnsServerEntity.class, metadata);
    }

}
