/*
 * Records when a synchronization run started and ended and, per switch datapath id, the flows it
 * synchronized. Lombok generates getters but no setters.
 */
package com.beltalio.spear.domain.event;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.domain.event.model.SynchronizedFlows;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.beans.ConstructorProperties;
import java.time.LocalDateTime;
import java.util.Map;

/**
 * ConstructorProperties names the arguments so bean-aware tools can build the object by property
 * name.
 */
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"startTime", "endTime", "synchronizedFlows"})))
@Getter
public class FlowsSynchronizedEvent {
    private LocalDateTime startTime;
    private LocalDateTime endTime;
    private Map<DataPathId, SynchronizedFlows> synchronizedFlows;
}
