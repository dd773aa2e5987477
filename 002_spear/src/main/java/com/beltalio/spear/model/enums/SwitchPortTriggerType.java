/*
 * Port conditions that fire a trigger: link changes, or load, upload, download and transfer
 * thresholds.
 */
package com.beltalio.spear.model.enums;

public enum SwitchPortTriggerType {
    LINK_UP,
    LINK_DOWN,
    LOAD_ABOVE,
    LOAD_BELOW,
    UPLOAD_ABOVE,
    UPLOAD_BELOW,
    DOWNLOAD_ABOVE,
    DOWNLOAD_BELOW,
    TRANSFER_ABOVE,
    TRANSFER_BELOW
}
