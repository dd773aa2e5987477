/*
 * Reports a new host limit for a connection point. Lombok generates getters and an all-arguments
 * constructor whose parameter names are recorded for bean-aware tools.
 */
package com.beltalio.spear.domain.event;

import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.beans.ConstructorProperties;

@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"connectionPoint", "newLimit"})))
public class PortHostLimitChangedEvent {
    private ConnectionPoint connectionPoint;
    private long newLimit;
}
