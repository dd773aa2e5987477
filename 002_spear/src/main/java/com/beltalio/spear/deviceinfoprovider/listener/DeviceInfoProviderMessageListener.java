/*
 * Forwards multipart replies carrying port statistics or table features to
 * DeviceInfoProvider.updateSwitchInfo, together with the sending datapath id. While running it
 * subscribes only to MULTIPART_REPLY messages, and the type checks inside event drop any other
 * message or multipart type.
 */
package com.beltalio.spear.deviceinfoprovider.listener;

import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.MessageEvent;
import com.hp.of.ctl.MessageListener;
import com.hp.of.ctl.QueueEvent;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmMultipartReply;
import com.hp.of.lib.msg.OpenflowMessage;
import com.beltalio.spear.deviceinfoprovider.api.DeviceInfoProvider;

import java.util.EnumSet;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.Lifecycle;
import org.springframework.stereotype.Component;

@Component
public class DeviceInfoProviderMessageListener implements MessageListener, Lifecycle {

    @Autowired
    private ControllerService controllerService;
    @Autowired
    private DeviceInfoProvider deviceInfoProvider;

    private boolean running;

    @Override
    public void event(MessageEvent msgEvent) {

        // Any exception from the casts or the update is caught and printed, so one bad reply does
        // not propagate back to the caller.
        try {
            OfmMultipartReply ofmMultiPartReply;
            OpenflowMessage ofm = msgEvent.msg();
            switch (ofm.getType()) {
                case MULTIPART_REPLY:
                    ofmMultiPartReply = (OfmMultipartReply) msgEvent.msg();
                    switch (ofmMultiPartReply.getMultipartType()) {
                        case PORT_STATS:
                        case TABLE_FEATURES:
                            deviceInfoProvider.updateSwitchInfo(msgEvent.dpid(), ofmMultiPartReply);
                            break;
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

        public void queueEvent (QueueEvent queueEvent){}

        @Override
        public void start () {
        if (!running) {
            // The filter given here already limits delivery to MULTIPART_REPLY; the outer switch
            // in event repeats that check.
            controllerService.addMessageListener(this, EnumSet.of(MessageType.MULTIPART_REPLY));
            running = true;
        }
    }

        @Override
        public void stop () {
        if (running) {
            controllerService.removeMessageListener(this);
            running = false;
        }
    }

        @Override
        public boolean isRunning () {
        return running;
    }

    /**
     * Deregisters on bean destruction so the controller holds no reference to a destroyed
     * listener.
     */
    @PreDestroy
        private void preDestroy () {
        stop();
    }
}
