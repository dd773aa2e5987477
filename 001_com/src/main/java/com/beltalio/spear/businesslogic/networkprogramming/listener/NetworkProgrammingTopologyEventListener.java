/*
 * Disables actions when the topology changes, using two bulk JPA update statements over every
 * Action row whose disableWhenTopoChanged flag is true. No entities are loaded; the updates run
 * directly against the stored rows.
 */
package com.beltalio.spear.businesslogic.networkprogramming.listener;

import com.mysema.query.jpa.impl.JPAUpdateClause;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.entity.QAction;
import com.beltalio.spear.domain.event.TopologyChangedEvent;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/** Network Programing Event Listener class */
@Component
public class NetworkProgrammingTopologyEventListener {
  private final DatabaseService databaseService;

  /**
   * Constructor
   *
   * @param databaseService     DatabaseService
   */
  @Autowired
  public NetworkProgrammingTopologyEventListener(DatabaseService databaseService) {
    this.databaseService = databaseService;
  }

  /**
   * Disable all actions with disableWhenTopoChanged set to true and record the disable date
   *
   * @param topologyChangedEvent TopologyChangedEvent
   */
  @EventListener
  public void handleTopologyChangedEvent(TopologyChangedEvent topologyChangedEvent) {
    // QAction.action is the Querydsl query type; both update clauses build their predicates and
    // set-targets from it.
    QAction qAction = QAction.action;

    JPAUpdateClause updateEnabled = this.databaseService.getUpdateQuery(qAction)
        .where(qAction.disableWhenTopoChanged.eq(true)).set(qAction.enabled, Boolean.valueOf(false));

    // The timestamp is taken here, when the clause is built, not when it executes.
    JPAUpdateClause updateDisableDate = this.databaseService.getUpdateQuery(qAction)
        .where(qAction.disableWhenTopoChanged.eq(true)).set(qAction.disabledByTopoChangeDate, new Date());

    // The two statements run one after the other with the same filter, so they touch the same set
    // of rows. An action that was already disabled still gets a new disabledByTopoChangeDate.
    this.databaseService.execute(updateEnabled);
    this.databaseService.execute(updateDisableDate);
  }
}
