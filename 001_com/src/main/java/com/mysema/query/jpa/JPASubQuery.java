package com.mysema.query.jpa;

import com.mysema.query.QueryMetadata;

/**
 * Default subquery implementation for the JPA module
 */
@SuppressWarnings("rawtypes")
public class JPASubQuery extends AbstractJPASubQuery<JPASubQuery> {

    public JPASubQuery() {}

    /**
     * Builds the subquery on the given metadata instead of empty metadata.
     */
    public JPASubQuery(QueryMetadata metadata){
        super(metadata);
    }
}
