/*
 * Builds OpenFlow 1.3 multipart requests and sends them to one switch, identified by its datapath
 * id, through the injected controller service. Each method creates a mutable request, gives it a
 * transaction id and its content, freezes it with toImmutable, and sends the frozen copy. The two
 * requests ask for table features and for port statistics. Send failures are logged and not
 * rethrown, so callers get no signal that a request did not go out.
 */
package com.beltalio.spear.businesslogic.deviceinfoprovider.messagessender;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.mp.MBodyMutablePortStatsRequest;
import com.hp.of.lib.mp.MultipartType;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmMultipartRequest;
import com.hp.of.lib.msg.OfmMutableMultipartRequest;
import com.hp.of.lib.msg.Port;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.utils.log.LogHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeviceInfoProviderMessagesSender {
    private static final Logger log = LoggerFactory.getLogger(DeviceInfoProviderMessagesSender.class);

    private final ControllerService controllerService;

    @Autowired
    public DeviceInfoProviderMessagesSender(ControllerService controllerService) {
        this.controllerService = controllerService;
    }


    public void sendTableFeaturesRequest(DataPathId dpid) {
        // The factory returns a general message, so it is cast to the mutable multipart type to
        // set its fields before freezing.
        OfmMutableMultipartRequest mpRequest = (OfmMutableMultipartRequest)MessageFactory.create(ProtocolVersion.V_1_3, MessageType.MULTIPART_REQUEST);
        // The transaction id must be assigned on the mutable message, because only the immutable
        // copy made from it is sent.
        MessageFactory.assignXid(mpRequest);

        // Only the multipart type is set here, with no body, so the switch is asked for the
        // features of its tables without any filter.
        mpRequest.type(MultipartType.TABLE_FEATURES);
        try {
            OfmMultipartRequest omr = (OfmMultipartRequest)mpRequest.toImmutable();
            controllerService.send(omr, dpid);
        }
        catch (OpenflowException e) {
            log.error("Exception thrown during sending multipart(table features) request: " + e.getMessage());
        }
    }

    public void sendPortStatsRequest(DataPathId dpid) {
        OfmMutableMultipartRequest mpRequest = (OfmMutableMultipartRequest)MessageFactory.create(ProtocolVersion.V_1_3, MessageType.MULTIPART_REQUEST);
        MessageFactory.assignXid(mpRequest);

        MBodyMutablePortStatsRequest body = new MBodyMutablePortStatsRequest(ProtocolVersion.V_1_3);
        // Port.ANY asks for statistics of every port, so one request covers the whole switch.
        body.port(Port.ANY);
        mpRequest.body(body);
        OfmMultipartRequest omr = (OfmMultipartRequest)mpRequest.toImmutable();
        try {
            controllerService.send(omr, dpid);
        }
        catch (OpenflowException e1) {
            LogHelper.log(SpearConfig.DEBUG_LEVEL_ERRORS, LogHelper.LogCode.DIPX01, "Exception uring sendPortStatsRequest {},  {}", dpid, e1.getMessage());
        }
        catch (Exception e2) {
            // The full exception is passed at debug level first, and only when that call returns
            // false is the shorter message logged at warnings level.
            if(!LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.DIPX02, "Exception uring sendPortStatsRequest {},  {}", dpid, e2)) {
                LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, LogHelper.LogCode.DIPX03, "Exception uring sendPortStatsRequest {},  {}", dpid, e2.getMessage());
            }
        }
    }
}
