package com.mysema.query.jpa.hibernate;

import com.mysema.query.QueryMetadata;
import com.mysema.query.jpa.AbstractJPASubQuery;

public class HibernateSubQuery extends AbstractJPASubQuery<HibernateSubQuery> {

    public HibernateSubQuery() {}

    /**
     * Builds the subquery on the given metadata instead of empty metadata.
     */
    public HibernateSubQuery(QueryMetadata metadata){
    	super(metadata);
    }

}
