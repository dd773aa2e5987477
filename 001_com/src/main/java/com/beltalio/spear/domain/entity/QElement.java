/*
 * Query paths for Element, the supertype path that QAction and QCondition embed: description, id
 * and name are declared here, and version is taken from a QBaseEntityWithoutId built over the same
 * metadata.
 */
package com.beltalio.spear.domain.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

/**
 * QElement is a Querydsl query type for Element
 */
public class QElement extends EntityPathBase<Element> {

    private static final long serialVersionUID = 512079260;

    public static final QElement element = new QElement("element");

    /**
     * Sharing this path's metadata makes its version path resolve to this element's version
     * property.
     */
    public final QBaseEntityWithoutId _super = new QBaseEntityWithoutId(this);

    public final StringPath description = createString("description");

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath name = createString("name");

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QElement(String variable) {
        super(Element.class, PathMetadataFactory.forVariable(variable));
    }

    public QElement(Path<? extends Element> path) {
        super(path.getType(), path.getMetadata());
    }

    public QElement(PathMetadata<?> metadata) {
        super(Element.class, metadata);
    }

}
