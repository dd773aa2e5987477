/*
 * Provisioning flow builder that stores the bean qualified "flowBuilderBase" and maps logical
 * table ids 100 and 200 to switch table numbers from SpearConfig.
 */
package com.beltalio.spear.businesslogic.flow.builder;

import com.beltalio.spear.config.SpearConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class FlowBuilderProvisionMininet extends FlowBuilderProvision {
    private static final Logger log = LoggerFactory.getLogger(FlowBuilderProvisionMininet.class);

    @Autowired
    public FlowBuilderProvisionMininet(@Qualifier("flowBuilderBase") FlowBuilder flowBuilderBase) {
        // The injected builder goes into the inherited field flowBuilderBase.
        this.flowBuilderBase = flowBuilderBase;
    }

    /**
     * For example, getTableId(200) returns SpearConfig.OVSWITCH_TABLE_MAPPER_200, while
     * getTableId(0) or getTableId(150) returns its argument unchanged.
     */
    @Override
    public int getTableId(int tableId) {
        switch (tableId) {
            case 100:
                return SpearConfig.OVSWITCH_TABLE_MAPPER_100;

            case 200:
                return SpearConfig.OVSWITCH_TABLE_MAPPER_200;

            default:
                return tableId;
        }
    }
}
