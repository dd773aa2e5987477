package com.beltalio.spear.topology.api;

import com.beltalio.spear.topology.model.TopologyEvent;

import org.springframework.context.Lifecycle;

/**
 * A Spring Lifecycle bean, so it can be started and stopped. It receives TopologyEvents from
 * TopologyService.
 */
public interface TopologyListener extends Lifecycle
{
    /**
     * New event from the {@link TopologyService}.
     *
     * @param event A topology event.
     */
    void event(final TopologyEvent event);
}
