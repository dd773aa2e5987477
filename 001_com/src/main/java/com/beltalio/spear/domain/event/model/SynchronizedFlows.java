package com.beltalio.spear.domain.event.model;

import com.beltalio.spear.businesslogic.flow.model.Flow;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.beans.ConstructorProperties;
import java.util.Set;

/**
 * The outcome of one switch's flow synchronization: flows removed from the switch and flows
 * implemented on it.
 */
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"flowsToBeRemoved", "flowsToBeImplemented"})))
@Getter
public class SynchronizedFlows {
    private Set<Flow> flowsToBeRemoved;
    private Set<Flow> flowsToBeImplemented;
}
