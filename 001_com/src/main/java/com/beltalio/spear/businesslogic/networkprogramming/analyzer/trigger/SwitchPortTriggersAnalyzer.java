/*
 * Computes the current true/false state of a switch port trigger from live port data supplied by
 * the device info provider. It looks up the switch by DPID and then the port by number, and
 * compares the port's load, link or speed readings with the trigger's activation and deactivation
 * values. The two thresholds form a hysteresis band: a reading that crosses neither limit returns
 * the trigger's last stored state from the elements service, so the state only flips when a limit
 * is passed. A missing switch yields the trigger's default state, while a missing port is logged
 * and yields false.
 */
package com.beltalio.spear.businesslogic.networkprogramming.analyzer.trigger;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.businesslogic.deviceinfoprovider.api.DeviceInfoProvider;
import com.beltalio.spear.businesslogic.deviceinfoprovider.model.PortInfo;
import com.beltalio.spear.businesslogic.deviceinfoprovider.model.SwitchInfo;
import com.beltalio.spear.businesslogic.networkprogramming.api.ElementsService;
import com.beltalio.spear.domain.entity.Trigger;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;

import java.math.BigDecimal;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SwitchPortTriggersAnalyzer {
    private final ElementsService elementsService;
    private final DeviceInfoProvider deviceInfoProvider;
    private final DatabaseLogger databaseLogger;

    @Autowired
    public SwitchPortTriggersAnalyzer(ElementsService elementsService,
                                      DeviceInfoProvider deviceInfoProvider,
                                      DatabaseLogger databaseLogger) {
        this.elementsService = elementsService;
        this.deviceInfoProvider = deviceInfoProvider;
        this.databaseLogger = databaseLogger;
    }

    /**
     * Analyze state of specified switch port trigger object
     *
     * @param trigger - trigger object, represents specified trigger to check
     * @return true/false result of trigger status
     */
    public boolean analyzeSwitchPortTrigger(Trigger trigger) {
        DataPathId switchDpid = trigger.getSwitchEntity().getDpid();
        Optional<SwitchInfo> switchInfoOptional = deviceInfoProvider.getSwitchInfo(switchDpid);

        if (!switchInfoOptional.isPresent()) {
            return trigger.getDefaultState();
        }

        BigPortNumber portNumber = BigPortNumber.valueOf(trigger.getPortNumber());

        SwitchInfo switchInfo = switchInfoOptional.get();
        Optional<PortInfo> portInfoOptional = switchInfo.getPortInfo(portNumber);

        if (!portInfoOptional.isPresent()) {
            databaseLogger.error("Error occured when analyzing trigger(%s): Port doesn't exist", trigger.getName());
            // Unlike a missing switch, a missing port is logged as an error and forced to false
            // instead of falling back to the trigger's default state.
            return false;
        }

        PortInfo portInfo = portInfoOptional.get();

        // representation of 10^9 number
        BigDecimal gigaMultiplicand = new BigDecimal(Math.pow(10, 9));

        switch (trigger.getSwitchPortTriggerType()) {
            case LOAD_ABOVE:
                // Load comparisons are inclusive and unscaled: with activation 80 and deactivation
                // 60, load 85 gives true, load 60 gives false, and load 70 matches neither branch,
                // so control breaks out to the last stored state.
                if (trigger.getSwitchPortTriggerActivationValue().compareTo(new BigDecimal(portInfo.getLoad())) <= 0) {
                    return true;
                } else if (trigger.getSwitchPortTriggerDeactivationValue().compareTo(new BigDecimal(portInfo.getLoad())) >= 0) {
                    return false;
                }
                break;
            case LOAD_BELOW:
                // LOAD_BELOW mirrors LOAD_ABOVE: it turns on when the activation value is at or
                // above the load, and turns off when the deactivation value is at or below it.
                if (trigger.getSwitchPortTriggerActivationValue().compareTo(new BigDecimal(portInfo.getLoad())) >= 0) {
                    return true;
                } else if (trigger.getSwitchPortTriggerDeactivationValue().compareTo(new BigDecimal(portInfo.getLoad())) <= 0) {
                    return false;
                }
                break;
            case LINK_DOWN:
                // The link types ignore both thresholds and depend only on the port's current link
                // flag.
                return !portInfo.isLinkUp();
            case LINK_UP:
                return portInfo.isLinkUp();
            case DOWNLOAD_ABOVE:
                // The speed types scale the trigger value by 10^9 and compare it with the speed's
                // long value using strict checks; BigDecimal.compareTo returns exactly -1, 0 or 1,
                // so equality matches neither side. Example: activation 1 and download speed
                // 1,500,000,000 gives 1e9 < 1.5e9, so true; with deactivation 0.5, a speed of
                // exactly 1,000,000,000 matches neither branch and keeps the last state.
                if (trigger.getSwitchPortTriggerActivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(portInfo.getDownloadSpeed().longValue())) == -1) {
                    return true;
                } else if (trigger.getSwitchPortTriggerDeactivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(portInfo.getDownloadSpeed().longValue())) == 1) {
                    return false;
                }
                break;
            case DOWNLOAD_BELOW:
                if (trigger.getSwitchPortTriggerActivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(portInfo.getDownloadSpeed().longValue())) == 1) {
                    return true;
                } else if (trigger.getSwitchPortTriggerDeactivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(portInfo.getDownloadSpeed().longValue())) == -1) {
                    return false;
                }
                break;
            case TRANSFER_ABOVE:
                // The transfer and upload cases repeat the download pattern on their own speed
                // reading: ABOVE turns on when the scaled activation is strictly below the speed,
                // and BELOW turns on when it is strictly above.
                if (trigger.getSwitchPortTriggerActivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(portInfo.getTransferSpeed().longValue())) == -1) {
                    return true;
                } else if (trigger.getSwitchPortTriggerDeactivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(portInfo.getTransferSpeed().longValue())) == 1) {
                    return false;
                }
                break;
            case TRANSFER_BELOW:
                if (trigger.getSwitchPortTriggerActivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(portInfo.getTransferSpeed().longValue())) == 1) {
                    return true;
                } else if (trigger.getSwitchPortTriggerDeactivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(portInfo.getTransferSpeed().longValue())) == -1) {
                    return false;
                }
                break;
            case UPLOAD_ABOVE:
                if (trigger.getSwitchPortTriggerActivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(portInfo.getUploadSpeed().longValue())) == -1) {
                    return true;
                } else if (trigger.getSwitchPortTriggerDeactivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(portInfo.getUploadSpeed().longValue())) == 1) {
                    return false;
                }
                break;
            case UPLOAD_BELOW:
                if (trigger.getSwitchPortTriggerActivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(portInfo.getUploadSpeed().longValue())) == 1) {
                    return true;
                } else if (trigger.getSwitchPortTriggerDeactivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(portInfo.getUploadSpeed().longValue())) == -1) {
                    return false;
                }
                break;
        }

        // Reached from every break and from any trigger type the switch does not list, returning
        // the stored last state for this trigger's id.
        return elementsService.getElementLastStateSafe(trigger.getId());
    }
}
