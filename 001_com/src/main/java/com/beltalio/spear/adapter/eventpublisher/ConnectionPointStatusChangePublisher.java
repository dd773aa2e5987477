/*
 * Turns port-status messages from switches into ConnectionPointStatusChange application events.
 * The listener receives every OpenFlowMessageReceivedEvent and ignores all other message types.
 * For a port-status message it builds a ConnectionPoint from the sending switch and the port
 * number. It then republishes that point with UP or DOWN through the Spring event publisher.
 */
package com.beltalio.spear.adapter.eventpublisher;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmPortStatus;
import com.hp.of.lib.msg.OpenflowMessage;
import com.hp.of.lib.msg.Port;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.domain.entity.enums.ConnectionPointStatus;
import com.beltalio.spear.domain.event.ConnectionPointStatusChange;
import com.beltalio.spear.domain.event.OpenFlowMessageReceivedEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
public class ConnectionPointStatusChangePublisher {
    private final ApplicationEventPublisher publisher;

    @Autowired
    public ConnectionPointStatusChangePublisher(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    /**
     * With Order(2), Spring runs this listener after order-1 listeners of the same event, such as
     * the flow-statistics collector.
     */
    @EventListener
    @Order(2)
    public void onOpenFlowMessageReceivedEvent(OpenFlowMessageReceivedEvent event) {
        OpenflowMessage message = event.getMessage();
        // The message is cast to OfmPortStatus only after its type has been checked, so other
        // message types never reach the cast.
        if (message.getType().equals(MessageType.PORT_STATUS)) {
            OfmPortStatus ofmPortStatus = (OfmPortStatus)message;
            Port port = ofmPortStatus.getPort();
            // The status comes only from the port's link-up flag. For example, a port reported
            // with its link down yields DOWN, whatever else the message says.
            ConnectionPointStatus status = port.isLinkUp() ? ConnectionPointStatus.UP : ConnectionPointStatus.DOWN;
            DataPathId dataPathId  = event.getDataPathId();
            ConnectionPoint connectionPoint = new ConnectionPoint(dataPathId, port.getPortNumber());
            publisher.publishEvent(new ConnectionPointStatusChange(connectionPoint, status));
        }
    }
}
