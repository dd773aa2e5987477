/*
 * Value object that reports a status for a connection point. Both values are fixed by the
 * constructor and exposed through getters, and toString includes both for logging.
 */
package com.beltalio.spear.domain.event;

import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.domain.entity.enums.ConnectionPointStatus;

public class ConnectionPointStatusChange {
    private ConnectionPoint connectionPoint;
    /**
     * Only the status after the change is kept; no earlier status is stored to compare with.
     */
    private ConnectionPointStatus status;

    public ConnectionPointStatusChange(ConnectionPoint connectionPoint, ConnectionPointStatus status) {
        this.connectionPoint = connectionPoint;
        this.status = status;
    }

    public ConnectionPoint getConnectionPoint() {
        return connectionPoint;
    }

    public ConnectionPointStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ConnectionPointStatusChange{" +
                "connectionPoint=" + connectionPoint +
                ", status=" + status +
                '}';
    }
}
