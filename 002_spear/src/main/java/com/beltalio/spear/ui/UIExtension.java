package com.beltalio.spear.ui;

import com.hp.sdn.ui.misc.SelfRegisteringUIExtension;

import org.apache.felix.scr.annotations.Component;

/**
 * Customer User Interface extension for the application
 */
@Component
public class UIExtension extends SelfRegisteringUIExtension {

    /**
     * Customer UI component
     */
    public UIExtension() {
        // Registers the extension as spear, with its resources under com/beltalio/spear/ui.
        super("spear", "com/beltalio/spear/ui", UIExtension.class);
    }
}
