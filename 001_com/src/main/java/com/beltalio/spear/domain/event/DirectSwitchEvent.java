/*
 * Value object naming a switch by datapath id, together with a switch event type and whether the
 * controller triggered the event. There are no setters, and the constructors differ only in
 * whether the trigger flag is passed.
 */
package com.beltalio.spear.domain.event;

import com.hp.of.lib.dt.DataPathId;
import com.beltalio.spear.domain.event.enums.SwitchEventType;

public class DirectSwitchEvent {
    private DataPathId dataPathId;
    private SwitchEventType switchEventType;
    /**
     * True by default, so the two-argument constructor marks the event as controller-triggered.
     */
    private boolean isTriggeredByController = true;

    public DirectSwitchEvent(DataPathId dataPathId, SwitchEventType switchEventType) {
        this.dataPathId = dataPathId;
        this.switchEventType = switchEventType;
    }

    public DirectSwitchEvent(DataPathId dataPathId, SwitchEventType switchEventType, boolean isTriggeredByController) {
        this.dataPathId = dataPathId;
        this.switchEventType = switchEventType;
        this.isTriggeredByController = isTriggeredByController;
    }

    public DataPathId getDataPathId() {
        return dataPathId;
    }

    public SwitchEventType getSwitchEventType() {
        return switchEventType;
    }

    public boolean isTriggeredByController() {
        return isTriggeredByController;
    }
}
