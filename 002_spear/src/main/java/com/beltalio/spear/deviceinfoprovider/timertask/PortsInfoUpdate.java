/*
 * Timer task that polls port statistics. Each run builds one OpenFlow 1.3 multipart port-stats
 * request covering Port.ANY and sends that same immutable message to every datapath listed by
 * DevicesService. It only sends; nothing here reads the replies. Every exception is caught and
 * logged inside run, so none escapes to the timer thread, where an uncaught exception would cancel
 * a java.util.Timer.
 */
package com.beltalio.spear.deviceinfoprovider.timertask;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.mp.MBodyMutablePortStatsRequest;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmMultipartRequest;
import com.hp.of.lib.msg.OfmMutableMultipartRequest;
import com.hp.of.lib.msg.Port;
import com.beltalio.spear.app.api.DevicesService;
import com.beltalio.spear.app.api.Logger;

import java.util.TimerTask;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PortsInfoUpdate extends TimerTask {

    @Autowired
    private ControllerService controllerService;

    @Autowired
    private DevicesService devicesService;

    @Autowired
    private Logger logger;

    @Override
    public void run() {
        try {
            final OfmMutableMultipartRequest mpRequest = (OfmMutableMultipartRequest) MessageFactory.create(ProtocolVersion.V_1_3, MessageType.MULTIPART_REQUEST);
            // The xid is assigned once, so every switch receives a request with the same
            // transaction id.
            MessageFactory.assignXid(mpRequest);
            final MBodyMutablePortStatsRequest body = new MBodyMutablePortStatsRequest(ProtocolVersion.V_1_3);
            body.port(Port.ANY);

            mpRequest.body(body);

            // The mutable request is frozen before sending, and this single immutable message is
            // reused for each switch.
            final OfmMultipartRequest omr = (OfmMultipartRequest) mpRequest.toImmutable();

            // The OpenflowException catch sits outside the loop, so one failed send skips every
            // remaining switch for this run.
            try {
                for (DataPathId dpid : devicesService.getDatapathIds()) {
                    controllerService.send(omr, dpid);
                }
            } catch (OpenflowException e) {
                logger.error("Exception thrown during sending multipart request");
            }
        }catch(Exception ex){
            logger.error("Uknown PortsInfoUpdate timer exception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
