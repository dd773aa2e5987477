/*
 * Empty interface under which the broadcast service bean is exposed.
 */
package com.beltalio.spear.businesslogic.broadcast.api;

public interface BroadcastService {

}
