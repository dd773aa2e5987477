/*
 * Copies a switch's table-features reply into its SwitchInfo. For each table body in the reply, it
 * stores the table's maximum entry count as its size. It then walks that body's properties and
 * records the supported match fields, apply-actions or instructions on the TableInfo for the
 * body's table id. Property types other than MATCH, APPLY_ACTIONS and INSTRUCTIONS fall through
 * the switch and are ignored.
 */
package com.beltalio.spear.businesslogic.deviceinfoprovider.database;

import com.hp.of.lib.mp.MBodyTableFeatures;
import com.hp.of.lib.msg.TableFeatureProp;
import com.hp.of.lib.msg.TableFeaturePropAction;
import com.hp.of.lib.msg.TableFeaturePropInstr;
import com.hp.of.lib.msg.TableFeaturePropOxm;
import com.beltalio.spear.businesslogic.deviceinfoprovider.model.SwitchInfo;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DeviceInfoTableFeaturesInfoUpdater {
    public void updateSwitchTableFeaturesInfo(SwitchInfo switchInfo, MBodyTableFeatures.Array bodyArray) {
        for (MBodyTableFeatures body : bodyArray.getList()) {
            // The table id from the body is used again for every property below, so the size and
            // all capability sets of one body go to the same TableInfo.
            switchInfo.getTableInfo(body.getTableId().toInt()).setSize(body.getMaxEntries());
            List<TableFeatureProp> props = body.getProps();
            for (TableFeatureProp prop : props) {
                switch (prop.getType()) {
                    case MATCH:
                        // Each cast assumes the property subclass matches its type tag; a mismatch
                        // throws ClassCastException out of this method and stops processing of the
                        // remaining bodies.
                        TableFeaturePropOxm oxms = (TableFeaturePropOxm) prop;
                        switchInfo.getTableInfo(body.getTableId().toInt()).setSupportedMatchFields(oxms.getSupportedFieldTypes());
                        break;
                    case APPLY_ACTIONS:
                        TableFeaturePropAction actions = (TableFeaturePropAction) prop;
                        switchInfo.getTableInfo(body.getTableId().toInt()).setSupportedActions(actions.getSupportedActions());
                        break;
                    case INSTRUCTIONS:
                        TableFeaturePropInstr instructions = (TableFeaturePropInstr) prop;
                        switchInfo.getTableInfo(body.getTableId().toInt()).setSupportedInstructions(instructions.getSupportedInstructions());
                        break;
                }
            }
        }
    }
}
