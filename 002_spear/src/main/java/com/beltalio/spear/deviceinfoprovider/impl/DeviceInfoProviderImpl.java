/*
 * Keeps an in-memory map from datapath id to SwitchInfo and fills it from two sources. At startup,
 * and later through the datapath listener on each new connection, switches whose hardware
 * description is not "Open vSwitch" are sent a table-features request. Open vSwitch entries are
 * instead filled directly with every match field, action and instruction for each table. Replies
 * reach updateSwitchInfo through the message listener, which creates the entry if it is missing
 * and dispatches port statistics or table features to the matching update method; disconnected
 * switches are removed by the datapath listener.
 */
package com.beltalio.spear.deviceinfoprovider.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.instr.InstructionType;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.mp.MBodyPortStats;
import com.hp.of.lib.mp.MBodyTableFeatures;
import com.hp.of.lib.mp.MultipartType;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmMultipartReply;
import com.hp.of.lib.msg.OfmMultipartRequest;
import com.hp.of.lib.msg.OfmMutableMultipartRequest;
import com.hp.of.lib.msg.Port;
import com.hp.of.lib.msg.PortState;
import com.hp.of.lib.msg.TableFeatureProp;
import com.hp.of.lib.msg.TableFeaturePropAction;
import com.hp.of.lib.msg.TableFeaturePropInstr;
import com.hp.of.lib.msg.TableFeaturePropOxm;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.app.api.DevicesService;
import com.beltalio.spear.app.api.Logger;
import com.beltalio.spear.deviceinfoprovider.api.DeviceInfoProvider;
import com.beltalio.spear.deviceinfoprovider.listener.DeviceInfoProviderDatapathListener;
import com.beltalio.spear.deviceinfoprovider.listener.DeviceInfoProviderMessageListener;
import com.beltalio.spear.deviceinfoprovider.model.PortInfo;
import com.beltalio.spear.deviceinfoprovider.model.SwitchInfo;
import com.beltalio.spear.deviceinfoprovider.model.TableInfo;
import com.beltalio.spear.utils.SetUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeviceInfoProviderImpl implements DeviceInfoProvider {

    @Autowired
    private ControllerService controllerService;
    @Autowired
    private DevicesService devicesService;
    @Autowired
    private DeviceInfoProviderDatapathListener deviceInfoProviderDatapathListener;
    @Autowired
    private DeviceInfoProviderMessageListener deviceInfoProviderMessageListener;
    @Autowired
    private Logger logger;
    /**
     * Plain HashMap shared by the listener callbacks and by callers of getSwitchesData, which
     * receive this same map rather than a copy.
     */
    private HashMap<DataPathId, SwitchInfo> switches = new HashMap<>();

    @PostConstruct
    private void postConstruct() {
        // The message listener starts before any request is sent so replies to the startup
        // requests are received; the datapath listener starts only after the already connected
        // switches are handled.
        deviceInfoProviderMessageListener.start();
        for (DataPathId dpid : devicesService.getDatapathIds()) {
            // Exact string comparison on the hardware description picks the path: any other value
            // goes through the table-features request.
            if (!controllerService.getDataPathInfo(dpid).hardwareDescription().equals("Open vSwitch")) {
                sendTableFeaturesRequest(dpid);
            } else {
                addOpenvSwitchInfo(dpid);
            }
        }
        deviceInfoProviderDatapathListener.start();
    }

    @Override
    public SwitchInfo getSwitchInfo(DataPathId dpid) {
        // Returns null when nothing has created an entry for this dpid yet, or after it was
        // removed.
        return switches.get(dpid);
    }

    @Override
    public void removeSwitchInfo(DataPathId dpid) {
        switches.remove(dpid);
    }

    @Override
    public Port getPortInfo(DataPathId dpid, BigPortNumber port) {
        // Linear scan of the controller's current port list; null means the number is not among
        // the datapath's ports.
        List<Port> dpPorts = controllerService.getDataPathInfo(dpid).ports();
        for (Port p : dpPorts) {
            if (p.getPortNumber().equals(port)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public HashMap<DataPathId, SwitchInfo> getSwitchesData() {
        return switches;
    }

    /**
     * Reached through updateSwitchInfo after the entry exists. For a down port only the link flag
     * is updated; speed and byte counters are sampled only while the link is up, so a down port
     * adds no sample.
     */
    @Override
    public void updateSwitchPortsInfo(DataPathId dpid, MBodyPortStats.Array bodyArray) {

        SwitchInfo si = getSwitchInfo(dpid);                                         // Get the switch info object
        for (MBodyPortStats body : bodyArray.getList()) {                            // For each port in the reply
            Port dpPort = getPortInfo(dpid, body.getPort());                         // get the corresponding port.
            if (dpPort != null && !dpPort.getPortNumber().equals(Port.LOCAL)) {      // skip unknown and local ports

                PortInfo pi = si.getPortInfo(body.getPort());                        // get the port info object
                pi.setLinkUp(!(dpPort.getState().contains(PortState.LINK_DOWN)));    //get port link status
                if (pi.isLinkUp()) {                                                 //if link is up
                    pi.setMaxSpeed(dpPort.getCurrentSpeed());                        //get max speed of the link
                    pi.addSample(body.getRxBytes(), body.getTxBytes(), new Date());  // add the stats to the info.
                }
            }
        }
    }

    /**
     * Each table's size comes from its max entries. Of its properties only MATCH, APPLY_ACTIONS
     * and INSTRUCTIONS are stored, and any other property type falls through the switch unused.
     * For example, a table id of 3 writes each of these into getTableInfo(3).
     */
    @Override
    public void updateSwitchTableFeaturesInfo(DataPathId dpid, MBodyTableFeatures.Array bodyArray) {

        SwitchInfo si = getSwitchInfo(dpid);                                   // Get the switch info object
        for (MBodyTableFeatures body : bodyArray.getList()) {                  // For each table in the reply
            si.getTableInfo(body.getTableId().toInt()).setSize(body.getMaxEntries());
            List<TableFeatureProp> props = body.getProps();
            for (TableFeatureProp prop : props) {

                switch (prop.getType()) {

                    case MATCH:

                        TableFeaturePropOxm oxms = (TableFeaturePropOxm) prop;
                        si.getTableInfo(body.getTableId().toInt())
                                .setSupportedMatchFields(oxms.getSupportedFieldTypes());
                        break;

                    case APPLY_ACTIONS:

                        TableFeaturePropAction actions = (TableFeaturePropAction) prop;
                        si.getTableInfo(body.getTableId().toInt())
                                .setSupportedActions(actions.getSupportedActions());
                        break;

                    case INSTRUCTIONS:

                        TableFeaturePropInstr instructions = (TableFeaturePropInstr) prop;
                        si.getTableInfo(body.getTableId().toInt())
                                .setSupportedInstructions(instructions.getSupportedInstructions());
                        break;
                }
            }

        }
    }

    /**
     * Used instead of a request for Open vSwitch. Creates the entry if absent, then marks every
     * table index from 0 to numTables()-1 as supporting all values of the three enums; for
     * example, numTables() of 4 fills tables 0 to 3.
     */
    @Override
    public void addOpenvSwitchInfo(DataPathId dpid) {
        SwitchInfo si = getSwitchInfo(dpid);
        if (si == null) {
            si = new SwitchInfo();
            switches.put(dpid, si);
        }
        for (int i = 0; i < controllerService.getDataPathInfo(dpid).numTables(); i++) {
            TableInfo tableInfo = si.getTableInfo(i);
            tableInfo.setSupportedMatchFields(SetUtils.of(OxmBasicFieldType.values()));
            tableInfo.setSupportedActions(SetUtils.of(ActionType.values()));
            tableInfo.setSupportedInstructions(SetUtils.of(InstructionType.values()));
        }
    }


    /**
     * Entry point for replies from the message listener; creating the entry here is what gives the
     * two update methods a non-null SwitchInfo. Other multipart types still create an empty entry
     * but update nothing.
     */
    @Override
    public void updateSwitchInfo(DataPathId dpid, OfmMultipartReply ofmMultiPartReply) {

        SwitchInfo si = getSwitchInfo(dpid);
        if (si == null) {
            si = new SwitchInfo();
            switches.put(dpid, si);
        }
        switch (ofmMultiPartReply.getMultipartType()) {
            case PORT_STATS:
                MBodyPortStats.Array portsArr = (MBodyPortStats.Array) ofmMultiPartReply.getBody();
                updateSwitchPortsInfo(dpid, portsArr);
                break;

            case TABLE_FEATURES:

                MBodyTableFeatures.Array tablesArr = (MBodyTableFeatures.Array) ofmMultiPartReply.getBody();
                updateSwitchTableFeaturesInfo(dpid, tablesArr);
                break;
        }
    }

    /**
     * Builds an OpenFlow 1.3 multipart request of type TABLE_FEATURES with a fresh transaction id,
     * freezes it and sends it to the datapath. A send failure is logged and not rethrown, so no
     * entry exists until a reply arrives.
     */
    @Override
    public void sendTableFeaturesRequest(DataPathId dpid) {

        OfmMutableMultipartRequest mpRequest = (OfmMutableMultipartRequest) MessageFactory.create(ProtocolVersion.V_1_3, MessageType
                .MULTIPART_REQUEST);

        // Assigned on the mutable message, before toImmutable freezes it.
        MessageFactory.assignXid(mpRequest);
        mpRequest.type(MultipartType.TABLE_FEATURES);

        try {
            OfmMultipartRequest omr = (OfmMultipartRequest) mpRequest.toImmutable();
            controllerService.send(omr, dpid);
        } catch (OpenflowException e) {
            logger.error("Exception thrown during sending multipart(table features) request: " + e.getMessage());
        }
    }
}
