package com.mysema.query.jpa.hibernate;

import com.mysema.query.DefaultQueryMetadata;
import com.mysema.query.QueryMetadata;
import com.mysema.query.jpa.HQLTemplates;
import com.mysema.query.jpa.JPQLTemplates;

import org.hibernate.Session;
import org.hibernate.StatelessSession;

public class HibernateQuery extends AbstractHibernateQuery<HibernateQuery> {
	/**
	 * No session is bound here; HQLTemplates.DEFAULT and fresh metadata are used, as in the
	 * session constructors.
	 */
	public HibernateQuery() {
		super(NoSessionHolder.DEFAULT, HQLTemplates.DEFAULT, new DefaultQueryMetadata());
	}

    public HibernateQuery(Session session) {
    	super(new DefaultSessionHolder(session), HQLTemplates.DEFAULT, new DefaultQueryMetadata());
    }

    public HibernateQuery(Session session, QueryMetadata metadata) {
    	super(new DefaultSessionHolder(session), HQLTemplates.DEFAULT, metadata);
    }

    public HibernateQuery(Session session, JPQLTemplates templates) {
    	super(new DefaultSessionHolder(session), templates, new DefaultQueryMetadata());
    }

    public HibernateQuery(StatelessSession session) {
    	super(new StatelessSessionHolder(session), HQLTemplates.DEFAULT, new DefaultQueryMetadata());
    }

    public HibernateQuery(SessionHolder session, JPQLTemplates templates) {
    	super(session, templates, new DefaultQueryMetadata());
    }

    public HibernateQuery(SessionHolder session, JPQLTemplates templates, QueryMetadata metadata) {
    	super(session, templates, metadata);
    }

	@Override
    protected HibernateQuery clone(SessionHolder sessionHolder) {
		// The copy gets its own metadata clone and the given session holder; clone(this) then
		// copies the remaining state from this query.
		HibernateQuery q = new HibernateQuery(sessionHolder, getTemplates(), getMetadata().clone());
		q.clone(this);
        return q;
    }
}
