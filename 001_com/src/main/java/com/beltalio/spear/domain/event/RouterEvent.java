/*
 * Value object for a router event: the current router, the event type and, optionally, the
 * previous router. There are no setters, and toString prints all three fields.
 */
package com.beltalio.spear.domain.event;

import com.beltalio.spear.businesslogic.topology.model.Router;
import com.beltalio.spear.domain.event.enums.RouterEventType;

public class RouterEvent {
    private Router router;
    /**
     * Set only by the three-argument constructor, which first delegates to the two-argument one;
     * otherwise it stays null.
     */
    private Router oldRouter;
    private RouterEventType routerEventType;

    public RouterEvent(Router router, RouterEventType routerEventType) {
        this.router = router;
        this.routerEventType = routerEventType;
    }

    public RouterEvent(Router router, Router oldRouter, RouterEventType routerEventType) {
        this(router, routerEventType);
        this.oldRouter = oldRouter;
    }

    public Router getRouter() {
        return router;
    }

    public Router getOldRouter() {
        return oldRouter;
    }

    public RouterEventType getRouterEventType() {
        return routerEventType;
    }

    @Override
    public String toString() {
        return "RouterEvent{" +
                "router=" + router +
                ", oldRouter=" + oldRouter +
                ", routerEventType=" + routerEventType +
                '}';
    }
}
