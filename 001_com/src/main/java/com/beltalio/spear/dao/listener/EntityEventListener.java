/*
 * Spring component implementing Hibernate's post-insert, post-update and post-delete listener
 * interfaces; each event handler has an empty body, so receiving an event changes nothing.
 */
package com.beltalio.spear.dao.listener;

import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;
import org.springframework.stereotype.Component;

@Component
public class EntityEventListener implements PostInsertEventListener, PostUpdateEventListener, PostDeleteEventListener
{
    @Override
    public void onPostInsert(PostInsertEvent postInsertEvent)
    {
    }

    @Override
    public void onPostUpdate(PostUpdateEvent postUpdateEvent)
    {
    }

    @Override
    public void onPostDelete(PostDeleteEvent postDeleteEvent)
    {
    }

    /**
     * Returning false tells Hibernate this listener has no need of the post-commit forms of these
     * events, for any entity persister.
     */
    @Override
    public boolean requiresPostCommitHanding(EntityPersister persister)
    {
        return false;
    }
}
