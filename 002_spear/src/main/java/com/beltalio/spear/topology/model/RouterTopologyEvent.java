/*
 * Event describing a router change in the topology. It carries the router involved, optionally its
 * previous state, and a RouterTopologyEventType. Every constructor chains to the no-argument one,
 * which sets the base event type to ROUTER, so code that switches on TopologyEventType can cast to
 * this class. Equality and hashing cover the base event type as well as all three fields.
 */
package com.beltalio.spear.topology.model;

public class RouterTopologyEvent extends TopologyEvent {
    private Router router;
    /**
     * Previous router state. Only the three-argument constructor or setOldRouter fills it, so an
     * event built with two arguments keeps it null.
     */
    private Router oldRouter;
    private RouterTopologyEventType routerTopologyEventType;

    public RouterTopologyEvent() {
        super(TopologyEventType.ROUTER);
    }

    public RouterTopologyEvent(Router router, RouterTopologyEventType routerTopologyEventType) {
        this();
        this.router = router;
        this.routerTopologyEventType = routerTopologyEventType;
    }

    public RouterTopologyEvent(Router router, Router oldRouter, RouterTopologyEventType routerTopologyEventType) {
        this(router, routerTopologyEventType);
        this.oldRouter = oldRouter;
    }

    public Router getRouter() {
        return router;
    }

    public void setRouter(Router router) {
        this.router = router;
    }

    public Router getOldRouter() {
        return oldRouter;
    }

    public void setOldRouter(Router oldRouter) {
        this.oldRouter = oldRouter;
    }

    public RouterTopologyEventType getRouterTopologyEventType() {
        return routerTopologyEventType;
    }

    public void setRouterTopologyEventType(RouterTopologyEventType routerTopologyEventType) {
        this.routerTopologyEventType = routerTopologyEventType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Base equality compares the event types; the getClass check above already ensures both
        // sides are RouterTopologyEvent.
        if (!super.equals(o)) return false;

        RouterTopologyEvent that = (RouterTopologyEvent) o;

        if (router != null ? !router.equals(that.router) : that.router != null) return false;
        if (oldRouter != null ? !oldRouter.equals(that.oldRouter) : that.oldRouter != null) return false;
        return routerTopologyEventType == that.routerTopologyEventType;
    }

    @Override
    public int hashCode() {
        // Starts from the base hash so that the event type contributes, matching what equals
        // compares.
        int result = super.hashCode();
        result = 31 * result + (router != null ? router.hashCode() : 0);
        result = 31 * result + (oldRouter != null ? oldRouter.hashCode() : 0);
        result = 31 * result + (routerTopologyEventType != null ? routerTopologyEventType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RouterTopologyEvent{" +
                "router=" + router +
                ", oldRouter=" + oldRouter +
                ", routerTopologyEventType=" + routerTopologyEventType +
                '}';
    }
}
