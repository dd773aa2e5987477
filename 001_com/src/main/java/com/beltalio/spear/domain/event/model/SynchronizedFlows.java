package com.beltalio.spear.domain.event.model;

/**
 * The outcome of one switch's flow synchronization, as FlowsSynchronizedEvent carries it per
 * switch.
 */
public class SynchronizedFlows {
}
